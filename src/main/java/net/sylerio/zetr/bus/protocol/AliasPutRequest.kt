/*
 * Serializable message that carries exactly one AliasPointer as its whole payload.
 */
package net.sylerio.zetr.bus.protocol

import kotlinx.serialization.Serializable

@Serializable
data class AliasPutRequest(val pointer: AliasPointer)
