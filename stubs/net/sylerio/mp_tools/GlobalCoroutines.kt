// Stand-in for globalLaunch and globalDefer from the maker's net.sylerio.mp_tools library. It was
// written from this project's callers: RpcServer.kt and RpcClient.kt. It is not the original
// source.
package net.sylerio.mp_tools

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

/** Starts [block] in the global scope on Dispatchers.Default, as a fire-and-forget job bound to no parent. */
@OptIn(DelicateCoroutinesApi::class)
fun globalLaunch(block: suspend CoroutineScope.() -> Unit): Job = GlobalScope.launch(block = block)

/** Starts [block] in the global scope on Dispatchers.Default and returns its result as a Deferred. */
@OptIn(DelicateCoroutinesApi::class)
fun <T> globalDefer(block: suspend CoroutineScope.() -> T): Deferred<T> = GlobalScope.async(block = block)
