/*
 * Keeps a single client session in SharedPreferences under the key "stored_session" as hex text of
 * the WireCodec binary form. All reads and writes run on the IO dispatcher. load also accepts an
 * older JSON form and rewrites it in binary, so later loads take the binary path. save overwrites
 * the stored value and clear removes it.
 */
package net.sylerio.zetr.zetr

import android.content.SharedPreferences

import androidx.core.content.edit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json

import net.sylerio.zetr.bus.protocol.BinaryData
import net.sylerio.zetr.bus.protocol.WireCodec
import net.sylerio.zetr.rpc.StoredClientSession

internal class AndroidSharedPreferencesSessionStore(
    private val prefs: SharedPreferences,
) : ClientAuthSessionStore {
    override suspend fun load(): StoredClientSession? = withContext(Dispatchers.IO) {
        val encoded = prefs.getString("stored_session", null) ?: return@withContext null
        // This runCatching covers both the hex parse and the unpack, so a JSON string that is not
        // valid hex fails here and reaches the fallback.
        val decoded = runCatching {
            WireCodec.unpack(StoredClientSession.serializer(), BinaryData.fromHex(encoded))
        }
        if (decoded.isSuccess) return@withContext decoded.getOrThrow()

        // Fall back to the legacy JSON form and rewrite it in the binary form
        val legacy = runCatching {
            LEGACY_JSON.decodeFromString(StoredClientSession.serializer(), encoded)
        }.getOrNull() ?: return@withContext null
        // The default form of edit applies the change asynchronously, so the rewrite may not be on
        // disk yet when the decoded session is returned.
        prefs.edit {
            putString("stored_session", WireCodec.pack(StoredClientSession.serializer(), legacy).toHex())
        }
        legacy
    }

    override suspend fun save(session: StoredClientSession) {
        withContext(Dispatchers.IO) {
            // The write is applied asynchronously, so the call can return before the value reaches
            // disk.
            prefs.edit {
                putString("stored_session", WireCodec.pack(StoredClientSession.serializer(), session).toHex())
            }
        }
    }

    override suspend fun clear() {
        withContext(Dispatchers.IO) {
            prefs.edit { remove("stored_session") }
        }
    }

    companion object {
        /**
         * ignoreUnknownKeys lets the stored JSON carry fields that StoredClientSession no longer
         * declares.
         */
        private val LEGACY_JSON: Json = Json {
            ignoreUnknownKeys = true
            encodeDefaults = true
        }
    }
}
