package net.sylerio.zetr.rpc

import kotlinx.serialization.Serializable

/**
 * Diagnostics upload payload.
 *
 * @property platform platform name
 * @property appVersion app version string
 * @property log log text
 * @property notes optional notes
 * @property loginName optional login name
 */
@Serializable
data class DiagnosticsUploadRequest(
    val platform: String,
    val appVersion: String,
    val log: String,
    val notes: String? = null,
    val loginName: String? = null,
)
