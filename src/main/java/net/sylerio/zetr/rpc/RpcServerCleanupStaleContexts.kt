/*
 * Suspending extension on any RpcServer that delegates to its cleanupStaleContexts.
 */
package net.sylerio.zetr.rpc

suspend fun RpcServer<*>.cleanupStale() {
    cleanupStaleContexts()
}
