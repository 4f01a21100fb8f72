package net.sylerio.zetr.rpc

import kotlinx.coroutines.yield
import kotlinx.serialization.KSerializer
import net.sylerio.bipack.BipackDecoder
import net.sylerio.bipack.BipackEncoder
import net.sylerio.zetr.bus.protocol.BinaryData
import net.sylerio.zetr.trace.ZetrTrace

/**
 * Client-side local persistence for the Zetr client.
 *
 * Stores values using bipack binary serialization
 * via LocalStore key-value persistence.
 *
 * Key structure:
 * - `msg/<groupHex>` → messages of a group
 * - `last_read/<groupHex>` → last read timestamp
 */
class ClientLocalDataStore(private val raw: LocalStore
) {
    /** Save a serializable value by key. */
    private suspend fun <T> save(key: String, serializer: KSerializer<T>, value: T) {
        // Runs outside the try, so a schema-check failure reaches the caller, while encode and put
        // failures are only logged.
        ensureSchemaVersion()
        try {
            yield()
            val data = BipackEncoder.encode(serializer, value)
            yield()
            raw.put(key, data)
            yield()
        }
        catch (e: Throwable) {
            // Only the first 500 characters of the stack trace are logged.
            ZetrTrace.log("local-store", "save-failed key=$key error=${e.message} trace=${e.stackTraceToString().take(500)}")
        }
    }

    /** Load a serializable value by key. Returns null if not found or on failure. */
    private suspend fun <T> load(key: String, serializer: KSerializer<T>): T? = try {
        ensureSchemaVersion()
        yield()
        // A missing key and a failed decode both end in null, so callers cannot tell them apart.
        val data = raw.get(key) ?: return null
        yield()
        BipackDecoder.decode(serializer, data)
    } catch(e: Throwable) {
        ZetrTrace.log("local-store", "load-failed key=$key error=${e.message}")
        null
    }

    companion object {
        private fun messagesKey(groupId: BinaryData) = "msg/${groupId.toHex()}"
        private fun lastReadAtKey(groupId: BinaryData) = "last_read/${groupId.toHex()}"
    }
}
