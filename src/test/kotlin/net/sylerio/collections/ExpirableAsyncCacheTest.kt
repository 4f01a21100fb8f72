/*
 * Checks that an ExpirableAsyncCache entry expires after its lifeTime. Once it has, getOrPut runs
 * its producer again and the old value is passed to onItemRemoved.
 */
package net.sylerio.collections

import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.time.Duration.Companion.milliseconds

class ExpirableAsyncCacheTest {
    @Test
    fun getOrPutReplacesAnExpiredEntry() = runBlocking {
        val removed = mutableListOf<String>()
        val cache = ExpirableAsyncCache<Int, String>(lifeTime = 50.milliseconds, onItemRemoved = { removed += it })
        assertEquals("first", cache.getOrPut(1) { "first" })
        assertEquals("first", cache.getOrPut(1) { "second" })
        // 100 ms is twice the 50 ms lifeTime, so entry 1 has expired by the next getOrPut.
        delay(100)
        // The expired value is handed to onItemRemoved and not returned again.
        assertEquals("second", cache.getOrPut(1) { "second" })
        assertEquals(listOf("first"), removed)
    }
}
