/*
 * Holds in-memory transport settings: a nonce supplier that yields 16 random bytes per call, and
 * two tamper flags that default to false.
 */
package net.sylerio.zetr.bus.protocol

import net.sylerio.crypto2.randomUBytes

data class InMemoryNodeTransportOptions(
    val nonceProvider: () -> BinaryData = { BinaryData.of(randomUBytes(16)) },
    val tamperSignature: Boolean = false,
    val tamperKeyConfirm: Boolean = false,
)
