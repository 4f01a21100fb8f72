package net.sylerio.zetr.zetr

import androidx.compose.runtime.MutableState
import net.sylerio.zetr.rpc.ClientConnectionProfile

internal suspend fun RegisterVaultIdentityAction(
    authController: AuthScreenController,
    connectedProfile: ClientConnectionProfile,
    registerLoginDelegate: MutableState<String>,
    registerPassphraseDelegate: MutableState<String>,
    inviteCodeDelegate: MutableState<String>,
) {
    // Login, passphrase and invite code are read when this runs, and the realm is always "zetr";
    // an empty invite code is passed unchanged.
    authController.registerVaultIdentity(
        registerLoginDelegate.value,
        "zetr",
        registerPassphraseDelegate.value,
        inviteCodeDelegate.value,
        connectedProfile,
    )
}
