/*
 * Models authentication as exactly three states: signed out, busy or authenticated. Because the
 * interface is sealed, a `when` over them can be exhaustive.
 */
package net.sylerio.zetr.zetr

sealed interface AuthState {
    data class SignedOut(
        val status: String,
        val failure: AuthFailure? = null,
    ) : AuthState

    data class Busy(
        val status: String,
    ) : AuthState

    data class Authenticated(
        val session: AuthenticatedSession,
        val status: String,
        val syncNotice: SyncNotice? = null,
    ) : AuthState

    /**
     * SyncNotice is not an AuthState itself; it is attached to Authenticated.
     */
    data class SyncNotice(
        val message: String,
        val inProgress: Boolean = true,
    )
}
