package net.sylerio.collections

import kotlin.time.Clock
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlin.time.Instant
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import net.sylerio.mptools.withReentrantLock

/**
 * Cache able to use suspended methods in
 * a concurrent world.
 */
class ExpirableAsyncCache<K, V>(
    val lifeTime: Duration = 30.seconds,
    /**
     * Maximum cache capacity. Any new [put] or[getOrPut] can
     * remove the least used cached item if size is larger than
     * this value. If not set (it is by default), unlimited capacity
     * is provided.
     */
    val maxCapacity: Int? = null,
    /**
     * If provided, it is called with the expired item in [get] and [getOrPut],
     * with the least used item removed on reaching [maxCapacity], and with
     * the replaced value in [put]. One can use
     * it for example to manage resources if applicable.
     */
    val onItemRemoved: (suspend (item: V) -> Unit)? = null
) {
    private val access = Mutex()
    private val cache = mutableMapOf<K, Slot<V>>()

    /**
     * An entry expires when more than lifeTime has passed since its last use, not since insertion.
     * A hit refreshes lastUsedAt, so with 30 seconds a read at 20 seconds moves expiry to 50
     * seconds.
     */
    suspend fun get(key: K): V? = access.withReentrantLock {
        cache[key]?.let { slot ->
            val now = Clock.System.now()
            println("lifetime $key: ${now - slot.lastUsedAt}")
            if (now - slot.lastUsedAt > lifeTime) {
                cache.remove(key)
                onItemRemoved?.invoke(slot.value)
                null
            } else {
                slot.lastUsedAt = now
                slot.value
            }
        }
    }

    suspend fun put(key: K, value: V): V? {
        access.withLock {
            val slot = cache[key]
            if (slot != null) {
                // The callback runs only when the new value differs by equals, so storing an equal
                // value keeps the slot silently.
                if (value != slot.value)
                   onItemRemoved?.invoke(slot.value)
                val oldValue = slot.value
                slot.value = value
                slot.lastUsedAt = Clock.System.now()
                if (oldValue != null) return oldValue
            }
            cache[key] = Slot(value)
            fixSize()
            return null
        }
    }

    /**
     * Evicts the entry with the oldest lastUsedAt, at most one per call; each insert adds a single
     * entry.
     */
    private suspend fun fixSize() {
        val maximum = maxCapacity ?: return
        if (cache.size <= maximum) return
        val oldest = cache.entries.minBy { it.value.lastUsedAt }.key
        cache.remove(oldest)?.also { onItemRemoved?.invoke(it.value) }
    }

    suspend fun cleanup() {
        access.withLock {
            val now = Clock.System.now()
            // Iterates over a copy so entries can be removed from the map during the loop.
            cache.entries.toList().forEach { (k,v) ->
                if( now - v.lastUsedAt > lifeTime ) cache.remove(k)
            }
        }
    }

    suspend fun getOrDefault(key: K, value: V): V {
        // The default is returned but not stored.
        return get(key) ?: value
    }

    /**
     * defaultValue runs under the mutex, which withLock does not re-enter, so it must not call
     * put, cleanup or getOrPut here.
     */
    suspend fun getOrPut(key: K, defaultValue: suspend () -> V): V = access.withLock {
            cache[key]?.let {
                if(Clock.System.now() - it.lastUsedAt > lifeTime) {
                    cache.remove(key)
                    onItemRemoved?.invoke(it.value)
                    null
                } else {
                    it.lastUsedAt = Clock.System.now()
                    it.value
                }
            } ?: run {
                val result = defaultValue()
                cache[key] = Slot(result)
                fixSize()
                result
            }
    }

    data class Entry<K,V>(
        override val key: K,
        override val value: V
    ): Map.Entry<K,V>

    /**
     * Copies current values; reading them neither refreshes lastUsedAt nor drops expired entries.
     */
    val entries: Set<Map.Entry<K,V>>
        get() =
            cache.map { Entry(it.key,it.value.value) }.toSet()

    val keys: Set<K> get() = cache.keys

    val size: Int get() = cache.size

    val values: Collection<V> get() = cache.values.map { it.value }

    fun isEmpty(): Boolean = cache.isEmpty()

    fun containsValue(value: V): Boolean = cache.values.any { it.value == value }

    fun containsKey(key: K): Boolean = cache.containsKey(key)
    operator fun contains(k: K): Boolean = cache.containsKey(k)

    class Slot<V>(
        var value: V,
        var lastUsedAt: Instant = Clock.System.now()
    )
}
