package net.sylerio.zetr.rpc

/**
 * Local key/value store.
 */
public interface LocalStore {
    /**
     * A null result means no value is stored under key.
     */
    public suspend fun get(key: String): ByteArray?
    public suspend fun put(key: String, value: ByteArray)
    public suspend fun delete(key: String)

    /** Prefix scan; return all keys starting with [prefix]. */
    public suspend fun listKeys(prefix: String): List<String>

    /** Release any underlying resources. */
    public suspend fun close()
}
