package net.sylerio.zetr.zetr

/** Logs out of the messenger. */
internal suspend fun AuthScreenController.logoutFromMessenger() {
    // Delegates entirely to logout, always passing true.
    logout(true)
}
