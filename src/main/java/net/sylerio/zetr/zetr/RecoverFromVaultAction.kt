package net.sylerio.zetr.zetr

import androidx.compose.runtime.MutableState
import net.sylerio.zetr.rpc.ClientConnectionProfile

internal suspend fun RecoverFromVaultAction(
    authController: AuthScreenController,
    connectedProfile: ClientConnectionProfile,
    recoverLoginDelegate: MutableState<String>,
    recoverPassphraseDelegate: MutableState<String>,
) {
    // Field values are read when this runs, and the realm is always "zetr".
    authController.recoverFromVault(
        recoverLoginDelegate.value,
        "zetr",
        recoverPassphraseDelegate.value,
        connectedProfile,
    )
}
