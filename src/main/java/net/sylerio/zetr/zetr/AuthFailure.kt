/*
 * Pairs a failure category with a message and optional extra details.
 */
package net.sylerio.zetr.zetr

data class AuthFailure(
    val kind: AuthFailureKind,
    val message: String,
    val details: String? = null,
)
