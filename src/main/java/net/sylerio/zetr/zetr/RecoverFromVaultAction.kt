/*
 * Starts vault recovery by passing the current login and passphrase, the fixed realm "zetr" and
 * the connected profile to the auth controller.
 */
package net.sylerio.zetr.zetr

import androidx.compose.runtime.MutableState
import net.sylerio.zetr.rpc.ClientConnectionProfile

internal suspend fun RecoverFromVaultAction(
    authController: AuthScreenController,
    connectedProfile: ClientConnectionProfile,
    recoverLogin: MutableState<String>,
    recoverPassphrase: MutableState<String>,
) {
    // Each state is read once here, so later edits do not change this call.
    authController.recoverFromVault(
        recoverLogin.value,
        "zetr",
        recoverPassphrase.value,
        connectedProfile,
    )
}
