/*
 * Shows a home snackbar confirming that an incident ID was copied, suspending while the snackbar
 * helper runs.
 */
package net.sylerio.zetr.zetr

import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.CoroutineScope

internal class IncidentIdCopiedSnackbar(
    private val snackbarHostState: SnackbarHostState,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        snackbarHostState.showHomeSnackbar("Incident ID copied")
    }
}
