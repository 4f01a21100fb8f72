/*
 * Exposes MainActivity's pending shared file as a flow and clears it.
 */
package net.sylerio.zetr.zetr

import kotlinx.coroutines.flow.StateFlow

fun getPendingSharedFileFlow(): StateFlow<PickedFile?> =
    MainActivity.pendingSharedFile

fun clearPendingSharedFile() {
    MainActivity.pendingSharedFile.value = null
}
