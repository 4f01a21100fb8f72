/*
 * Internal suspending extension that calls flush on a PersonalSelfStore transaction, for use
 * within this module.
 */
package net.sylerio.zetr.rpc

internal suspend fun PersonalSelfStore.Transaction.flushTransaction() {
    flush()
}
