/*
 * Keeps a process-wide set of addresses that should use the text form. Both methods key on
 * canonicalBinaryWebSocketAddress and lock the object, so calls from any thread agree.
 */
package net.sylerio.zetr.zetr

internal object AndroidWebSocketFallbackRegistry {
    /**
     * Nothing removes entries, so a marked address stays on text for the rest of the process.
     */
    private val textFallbackBinaryAddresses = mutableSetOf<String>()

    fun prefersText(address: String): Boolean =
        synchronized(this) {
            canonicalBinaryWebSocketAddress(address) in textFallbackBinaryAddresses
        }

    fun markText(address: String) {
        synchronized(this) {
            textFallbackBinaryAddresses += canonicalBinaryWebSocketAddress(address)
        }
    }
}
