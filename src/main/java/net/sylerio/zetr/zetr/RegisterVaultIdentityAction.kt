/*
 * Registers a vault identity by passing the current login, passphrase and invite code, the fixed
 * realm "zetr" and the connected profile to the auth controller.
 */
package net.sylerio.zetr.zetr

import androidx.compose.runtime.MutableState
import net.sylerio.zetr.rpc.ClientConnectionProfile

internal suspend fun RegisterVaultIdentityAction(
    authController: AuthScreenController,
    connectedProfile: ClientConnectionProfile,
    registerLogin: MutableState<String>,
    registerPassphrase: MutableState<String>,
    inviteCode: MutableState<String>,
) {
    // Values are read once at call time, so later edits do not change this call.
    authController.registerVaultIdentity(
        registerLogin.value,
        "zetr",
        registerPassphrase.value,
        inviteCode.value,
        connectedProfile,
    )
}
