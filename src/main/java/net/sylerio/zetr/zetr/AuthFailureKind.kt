/*
 * Enumerates the categories an AuthFailure can be classified under.
 */
package net.sylerio.zetr.zetr

enum class AuthFailureKind {
    INVALID_CREDENTIALS,
    LOGIN_TAKEN,
    INVALID_LOGIN,
    INVALID_INVITE,
    CONNECTION,
    SESSION_RESTORE,
    VALIDATION,
    UNKNOWN,
}
