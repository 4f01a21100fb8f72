/*
 * Shows account and node details for a session. The composable holds a reload counter and the
 * loaded state, and an effect keyed on the session and that counter calls loadInfoPanelState. That
 * function gets storage use through a self-store client, then access and bus stats through an
 * admin client. Each part fills either its own field or an error, so one failing call does not
 * hide the others.
 */
package net.sylerio.zetr.zetr

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import kotlin.time.Clock
import net.sylerio.zetr.rpc.SelfStoreClient

/** This account's storage use and access tier, and the node's bus stats when the account may read them. */
@Composable
internal fun InfoPanel(
    session: AuthenticatedSession,
    modifier: Modifier = Modifier,
) {
    val reload = remember { mutableIntStateOf(0) }
    val state = remember { mutableStateOf(InfoPanelState()) }
    // Each Refresh increment changes the key, which cancels a running load and starts a new one; a
    // new session does the same.
    LaunchedEffect(session, reload.intValue) {
        // Resetting to the default state first clears the previous results while the new load
        // runs.
        state.value = InfoPanelState()
        state.value = loadInfoPanelState(session)
    }
    val info = state.value
    Column(
        modifier = modifier.verticalScroll(rememberScrollState()).padding(16.dp).testTag("home_info_panel"),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Text("Info", style = MaterialTheme.typography.headlineSmall)
        Text("Login: ${session.login ?: "—"}")
        // Only the first 16 hex characters of the principal id are shown.
        Text("Principal: ${session.principalId.toHex().take(16)}")
        if (info.isLoading) CircularProgressIndicator()
        info.storageUsage?.let { usage ->
            val limit = usage.storedBytesLimit?.let { " of $it" }.orEmpty()
            Text("Storage used: ${usage.storedBytesUsed} bytes$limit", modifier = Modifier.testTag("info_storage_usage"))
            Text("Slots: ${usage.slotCount}, blobs: ${usage.blobCount}")
        }
        info.access?.let { Text("Access tier: ${it.tier.name.lowercase()}", modifier = Modifier.testTag("info_access_tier")) }
        info.adminBusSnapshot?.let { bus ->
            Text("Node bus", style = MaterialTheme.typography.labelLarge)
            Text("Active sessions: ${bus.metrics.runtime.activeSessions}, channels: ${bus.metrics.runtime.channelCount}")
            Text("Handshakes: ${bus.metrics.transport.handshakeSuccess} ok, ${bus.metrics.transport.handshakeFailures} failed")
            // Counts the membership records per group key; when the map is empty the joined text
            // is empty and "none" is shown instead.
            val membership = NodeMembershipGrouping(bus.membership.records).eachCount()
            Text("Nodes: " + membership.entries.joinToString { "${it.value} ${it.key.name.lowercase()}" }.ifEmpty { "none" })
            Text("Self-store: ${bus.selfStoreStats}")
            Text("Vault: ${bus.vaultStats}")
            Text("E2E prekeys: ${bus.e2ePrekeyStats.ownerCount} owners, ${bus.e2ePrekeyStats.deviceBundleCount} bundles")
        }
        info.detailsError?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        info.adminError?.let { Text("Node stats: $it", color = MaterialTheme.colorScheme.onSurfaceVariant) }
        info.loadedAt?.let { Text("Loaded at $it", style = MaterialTheme.typography.labelMedium) }
        // Incrementing the counter is what re-runs the load effect.
        TextButton(onClick = { reload.intValue++ }, enabled = !info.isLoading) { Text("Refresh") }
    }
}

/** Loads the storage use and access first, then the node's admin stats; each part reports its own error. */
internal suspend fun loadInfoPanelState(session: AuthenticatedSession): InfoPanelState {
    // Only a messenger app session carries the RPC session the clients need. Any other session
    // stops here with no data and no loadedAt.
    val messenger = session.appSession as? MessengerClientAppSession
        ?: return InfoPanelState(isLoading = false, detailsError = "Not connected to server.")
    var state = InfoPanelState(isLoading = false)
    runCatching {
        val client = SelfStoreClient(messenger.rpcSession)
        // The client is closed whether getUsage succeeds or throws, and a failing close is
        // swallowed so it cannot replace the usage result.
        try { client.getUsage(session.principalId) } finally { runCatching { client.close() } }
    }.onSuccess { state = state.copy(storageUsage = it) }
        .onFailure { state = state.copy(detailsError = it.message ?: "Storage use could not be loaded.") }
    // If the profile has no node principal, or no admin client is returned, the access and bus
    // stats are skipped and only adminError is set.
    val admin = session.connectionProfile?.nodePrincipalId?.let { messenger.openAdminClient(it.value) }
    if (admin == null) return state.copy(adminError = "Not connected to server.", loadedAt = Clock.System.now())
    try {
        // An access failure also writes detailsError, overwriting any storage error set above, so
        // only the later message shows.
        runCatching { admin.getAccess(session.principalId.value).access }
            .onSuccess { state = state.copy(access = it) }
            .onFailure { state = state.copy(detailsError = it.message ?: "Access could not be loaded.") }
        runCatching {
            // All five admin calls must succeed. Any throw drops the whole snapshot and records
            // one adminError.
            AdminBusSnapshot(admin.getMetricsSnapshot(), admin.getMembership(), admin.getSelfStoreStats(), admin.getVaultStats(), admin.getE2ePrekeyStats())
        }.onSuccess { state = state.copy(adminBusSnapshot = it) }
            .onFailure { state = state.copy(adminError = it.message ?: "Not available for this account.") }
    } finally {
        // A failing close is ignored, so it cannot mask the results already gathered.
        runCatching { admin.close() }
    }
    return state.copy(loadedAt = Clock.System.now())
}
