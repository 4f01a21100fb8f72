package net.sylerio.zetr.rpc

import kotlinx.serialization.Serializable

/**
 * The invite is named by its code or by its code fingerprint.
 */
@Serializable
data class AdminAccessInviteRevokeRequest(
    val code: String? = null,
    val codeFingerprint: String? = null,
)
