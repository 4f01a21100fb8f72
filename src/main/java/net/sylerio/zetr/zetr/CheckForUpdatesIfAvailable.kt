package net.sylerio.zetr.zetr

/**
 * Triggers a manual update check when an update checker is available.
 */
internal suspend fun checkForUpdatesIfAvailable(updateChecker: AppUpdateChecker?) {
    // With no checker this does nothing rather than failing.
    updateChecker?.checkNow()
}
