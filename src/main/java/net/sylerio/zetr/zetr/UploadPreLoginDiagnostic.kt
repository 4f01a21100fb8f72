/*
 * Sends the trace log through the repository, then writes the outcome into Compose state that the
 * UI reads.
 */
package net.sylerio.zetr.zetr

import androidx.compose.runtime.MutableState
import net.sylerio.zetr.rpc.ClientConnectionProfile
import net.sylerio.zetr.trace.ZetrTrace

internal suspend fun uploadPreLoginDiagnostic(
    repository: AuthenticationRepository,
    connectionProfile: ClientConnectionProfile?,
    authState: AuthState,
    preLoginDiagnosticInFlight: MutableState<Boolean>,
    preLoginDiagnosticResult: MutableState<String?>,
) {
    // Attaches the login only when the state is Authenticated; otherwise loginName is null.
    val authenticatedLogin = (authState as? AuthState.Authenticated)?.session?.login
    val result = repository.sendDiagnosticLog(
        connectionProfile = connectionProfile,
        platform = ZetrTrace.platformName(),
        log = ZetrTrace.getLog(),
        loginName = authenticatedLogin
    )
    // Clears the in-flight flag once the call returns; a null result is stored as "Upload failed."
    preLoginDiagnosticInFlight.value = false
    preLoginDiagnosticResult.value = result ?: "Upload failed."
}
