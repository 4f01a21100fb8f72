/*
 * Module-internal switch between the login flow and the registration flow.
 */
package net.sylerio.zetr.zetr

internal enum class AuthMode {
    LOGIN,
    REGISTER,
}
