package net.sylerio.zetr.zetr

import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.MessageDigest

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import net.sylerio.zetr.rpc.LocalStore

/**
 * Simple [LocalStore] implementation backed by individual files under a base directory.
 * Keys are hashed to safe filenames.
 */
class FileLocalStore(private val dir: File) : LocalStore {

    /**
     * Holds raw keys one per line, because hashed filenames cannot be turned back into keys for
     * listKeys.
     */
    private val indexFile: File get() = File(dir, "_index")

    override suspend fun get(key: String): ByteArray? = withContext(Dispatchers.IO) {
        val f = fileFor(key)
        if (f.exists()) f.readBytes() else null
    }

    override suspend fun put(key: String, value: ByteArray) {
        withContext(Dispatchers.IO) {
            dir.mkdirs()
            // The data file is written before the key is indexed, so a failed write leaves no
            // indexed key. It is written aside and moved in whole, so a reader never sees it half written.
            val written = File.createTempFile("put", null, dir).apply { writeBytes(value) }
            Files.move(written.toPath(), fileFor(key).toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
            addToIndex(key)
        }
    }

    override suspend fun delete(key: String) {
        withContext(Dispatchers.IO) {
            // A missing file is not an error here, and removing an absent key leaves the index
            // untouched.
            fileFor(key).delete()
            removeFromIndex(key)
        }
    }

    /** Returns all stored keys starting with [prefix]. */
    override suspend fun listKeys(prefix: String): List<String> = withContext(Dispatchers.IO) {
        readIndex().filter { it.startsWith(prefix) }
    }

    override suspend fun close() = Unit

    // ── Index (stores original character string per key) ──────────────────────

    private fun readIndex(): List<String> {
        if (!indexFile.exists()) return emptyList()
        // An unreadable index counts as empty, so listKeys returns nothing instead of failing.
        return runCatching {
            indexFile.readLines().map(String::trim).filter(String::isNotEmpty)
        }.getOrElse { emptyList() }
    }

    // Synchronized, so concurrent puts and deletes do not each rewrite the index from the same old copy.
    @Synchronized
    private fun addToIndex(key: String) {
        // The set drops duplicate keys, and the file is rewritten only when membership changes.
        val keys = readIndex().toMutableSet()
        if (keys.add(key)) writeIndex(keys)
    }

    @Synchronized
    private fun removeFromIndex(key: String) {
        val keys = readIndex().toMutableSet()
        if (keys.remove(key)) writeIndex(keys)
    }

    private fun writeIndex(keys: Set<String>) {
        // Write errors are ignored. The value stays stored, but listKeys will not see its key.
        runCatching { indexFile.writeText(keys.joinToString("\n")) }
    }

    /**
     * Negative bytes format as two hex digits, so 64 characters that never equal "_index".
     */
    private fun fileFor(key: String): File {
        val hash = MessageDigest.getInstance("SHA-256")
            .digest(key.encodeToByteArray())
            .joinToString("") { "%02x".format(it) }
        return File(dir, hash)
    }
}
