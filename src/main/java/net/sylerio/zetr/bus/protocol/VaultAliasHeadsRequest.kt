/*
 * Serializable singleton request with no fields, so every reference is the same instance.
 */
package net.sylerio.zetr.bus.protocol

import kotlinx.serialization.Serializable

@Serializable
data object VaultAliasHeadsRequest
