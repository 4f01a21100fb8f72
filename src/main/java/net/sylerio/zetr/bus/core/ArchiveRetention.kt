/*
 * Serializable retention settings: an optional maximum retention in milliseconds (null by default)
 * and a manual-delete-only flag (false by default).
 */
package net.sylerio.zetr.bus.core

import kotlinx.serialization.Serializable

@Serializable
data class ArchiveRetention(
    val maxRetentionMs: Long? = null,
    val manualDeleteOnly: Boolean = false,
)
