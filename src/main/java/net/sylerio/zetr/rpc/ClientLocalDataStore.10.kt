package net.sylerio.zetr.rpc

import java.util.concurrent.CancellationException
import kotlinx.coroutines.yield
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.builtins.serializer
import net.sylerio.bipack.BipackDecoder
import net.sylerio.bipack.BipackEncoder
import net.sylerio.zetr.bus.protocol.BinaryData
import net.sylerio.zetr.trace.ZetrTrace

class ClientLocalDataStore(
    private val raw: LocalStore,
    private val principalId: BinaryData,
) {
    private val mutex = Mutex()
    private var schemaReady = false
    private val schemaMutex = Mutex()

    // Clears every stored key when the stored schema version is not 1, then records version 1.
    private suspend fun ensureSchemaVersion() {
        if (schemaReady) return
        schemaMutex.withLock {
            // Rechecked under the lock so callers that waited do not repeat the reset.
            if (schemaReady) return
            try {
                // A read or decode failure counts as no version and triggers the wipe.
                val currentVersion = runCatching {
                    yield()
                    raw.get("schema_version")?.let { BipackDecoder.decode(Int.serializer(), it) }
                }.getOrNull()
                if (currentVersion != 1) {
                    val clearedKeys = runCatching { raw.listKeys("") }.getOrDefault(emptyList())
                    for (key in clearedKeys) {
                        yield()
                        // A failed delete is ignored and that key survives.
                        runCatching { raw.delete(key) }
                    }
                    yield()
                    raw.put("schema_version", BipackEncoder.encode(Int.serializer(), 1))
                    ZetrTrace.log(
                        "local-store",
                        "schema-reset principal=${principalId.toHex().take(8)} from=${currentVersion ?: "missing"} to=1 cleared=${clearedKeys.size}"
                    )
                }
            } catch (error: CancellationException) {
                // Cancellation is rethrown so the catch-all below cannot swallow it and mark the
                // schema ready.
                throw error
            } catch (error: Throwable) {
                ZetrTrace.log("local-store", "schema-check-failed error=${error.message}")
            }
            // Set even after a failed check or reset, so a completed attempt is never retried by
            // this instance.
            schemaReady = true
        }
    }

    companion object {
        private fun messagesKey(groupId: BinaryData): String =
            "msg/${groupId.toHex()}"

        private fun lastReadAtKey(groupId: BinaryData) =
            "last_read/${groupId.toHex()}"
    }

}
