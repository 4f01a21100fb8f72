// Stand-in for withReentrantLock from the maker's net.sylerio.mptools library. It was written from
// this project's caller, ExpirableAsyncCache.kt. It is not the original source.
package net.sylerio.mptools

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Runs [block] holding this mutex, like withLock. A coroutine that already holds the mutex through
 * this function does not deadlock when it calls it again: the block runs at once.
 *
 * The holder is marked with a context element keyed by the mutex. Coroutines started inside
 * [block] inherit that element, so they count as holders too.
 */
suspend fun <T> Mutex.withReentrantLock(block: suspend () -> T): T {
    val key = ReentrantMutexKey(this)
    if (currentCoroutineContext()[key] != null) return block()
    return withContext(ReentrantMutexElement(key)) {
        withLock { block() }
    }
}

private data class ReentrantMutexKey(val mutex: Mutex) : CoroutineContext.Key<ReentrantMutexElement>

private class ReentrantMutexElement(override val key: ReentrantMutexKey) : CoroutineContext.Element
