/*
 * Suspending extension on any RpcServer that delegates to its closeAllContexts.
 */
package net.sylerio.zetr.rpc

suspend fun RpcServer<*>.closeContexts() {
    closeAllContexts()
}
