/*
 * Outcome returned by registerIdentity: success flag and message, plus optional used profile,
 * failure and warning.
 */
package net.sylerio.zetr.zetr

data class ClientAuthBackupResult(
    val success: Boolean,
    val message: String,
    val usedProfile: String? = null,
    val failure: AuthFailure? = null,
    val warning: String? = null,
)
