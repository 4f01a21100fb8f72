/*
 * Redeems an invite code through an admin client opened on the session's node, and reports the
 * outcome through Compose state. It clears isRedeeming, then sets either success or an error
 * message.
 */
package net.sylerio.zetr.zetr

import androidx.compose.runtime.MutableState

import net.sylerio.zetr.trace.ZetrTrace

internal suspend fun redeemInvite(
    authSession: AuthenticatedSession,
    error: MutableState<String?>,
    isRedeeming: MutableState<Boolean>,
    resolvedCode: String,
    success: MutableState<Boolean>,
) {
    val session = authSession.appSession as? MessengerClientAppSession
    val nodeId = authSession.connectionProfile?.nodePrincipalId?.value
    // Both the messenger session and the node id are required; without either, it stops before
    // opening any client.
    if (session == null || nodeId == null) {
        error.value = "Session not available."
        isRedeeming.value = false
        return
    }
    val result = runCatching {
        val client = session.openAdminClient(nodeId)
            ?: throw IllegalStateException("Admin client unavailable")
        // Errors from close() are ignored; a failure of the redeem call itself is rethrown.
        val redeemed = try {
            client.redeemInvite(resolvedCode)
        } catch (e: Throwable) {
            runCatching { client.close() }
            throw e
        }
        runCatching { client.close() }
        redeemed
    }
    isRedeeming.value = false
    if (result.isSuccess) {
        success.value = true
    } else {
        val ex = result.exceptionOrNull()
        // Falls back to a generic message when the exception carries none.
        error.value = ex?.message ?: "Redeem failed."
        ZetrTrace.log("redeem-invite", "failed: ${ex?.message}")
    }
}
