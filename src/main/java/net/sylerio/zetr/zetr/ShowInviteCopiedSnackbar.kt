/*
 * Shows a fixed invite-copied message through showHomeSnackbar, suspending as that helper does.
 */
package net.sylerio.zetr.zetr

import androidx.compose.material3.SnackbarHostState

internal suspend fun showInviteCopiedSnackbar(snackbarHostState: SnackbarHostState) {
    snackbarHostState.showHomeSnackbar("Invite URL copied to clipboard")
}
