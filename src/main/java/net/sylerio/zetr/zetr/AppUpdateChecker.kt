/*
 * Contract for update checks: observable latest-version info and download flag, plus triggers.
 */
package net.sylerio.zetr.zetr

import kotlinx.coroutines.flow.StateFlow

interface AppUpdateChecker {
    val updateInfo: StateFlow<AppVersionInfo?>
    val isDownloading: StateFlow<Boolean>
    suspend fun checkNow()
    fun downloadAndInstall()
}
