/*
 * Builds the app's root screen: it sets up the crypto runtime, finds a network node, then hands
 * over to the login or register flow. A single bootState value drives the top bar, the menu and
 * the body. Its three states are InitializingCrypto, Waiting while a node is being looked for, and
 * Ready once a node is reached or demo mode is chosen. The auth state from
 * AuthenticationRepository decides whether the login/register switch and the Log out item are
 * shown. A diagnostics dialog shares the uploading and uploadId state holders with
 * uploadPreLoginDiagnostic, which fills them in from a coroutine.
 */
package net.sylerio.zetr.zetr

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import net.sylerio.crypto2.initCrypto
import selnero.parseInviteUrl

/**
 * The defaults give a dark theme and no invite. An invite URL, when given, preselects register
 * mode and passes its serverCode down to the authentication flow.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun App(
    services: ClientAuthPlatformServices = rememberDefaultClientAuthPlatformServices(),
    darkTheme: Boolean = true,
    inviteUrl: String? = null,
) {
    // Parse the invite synchronously so it is available on first composition.
    val inviteId = remember(inviteUrl) {
        // A null inviteUrl gives a null inviteId. Keying remember on inviteUrl means the URL is
        // parsed again only when it changes.
        inviteUrl?.let { parseInviteUrl(it) }
    }

    // The same gateway goes both to the repository and to AuthenticationFlowScreen, so both use
    // one store.
    val demoGateway = rememberInMemoryVaultGateway()
    // Keyed on the gateway and the services, so a change to either builds a new repository, and
    // authState then follows the new repository's flow.
    val authRepository = remember(demoGateway, services) {
        AuthenticationRepository(demoGateway, services)
    }
    val authState by authRepository.state.collectAsState()
    // The starting mode is picked only once, with no key. An invite that arrives after the first
    // composition does not switch the mode to REGISTER.
    val selectedAuthMode = remember { mutableStateOf(if (inviteId != null) AuthMode.REGISTER else AuthMode.LOGIN) }

    val connectionProbe = services.connectionProbe
    // Keyed on the same probe as the LaunchedEffect below, so a new probe sets the state back to
    // InitializingCrypto while the boot loop starts over.
    val bootState = remember(connectionProbe) {
        mutableStateOf<AppEntryState>(AppEntryState.InitializingCrypto)
    }

    // The probe is the key, so changing it cancels the running loop and starts a new one, which
    // runs initCrypto again.
    LaunchedEffect(connectionProbe) {
        // bootState can only become Ready after this returns, so neither the auth flow nor a
        // "Connected" status shows before crypto is set up.
        initCrypto()
        // With no probe the app is in demo mode: Ready right away, named "Demo", with a null
        // connection profile.
        bootState.value =
            if (services.connectionProbe == null) {
                AppEntryState.Ready(
                    nodeName = "Demo",
                    connectionProfile = null,
                )
            } else {
                AppEntryState.Waiting()
            }

        // In demo mode the effect ends here. Otherwise the loop below runs until a node connects
        // or the effect is cancelled.
        val runtimeProbe = services.connectionProbe ?: return@LaunchedEffect
        // This is kept across rounds, and whether it is null picks between the first-try wording
        // and the retry wording.
        var lastFailureMessage: String? = null
        while (true) {
            bootState.value =
                AppEntryState.Waiting(
                    status =
                        if (lastFailureMessage == null) {
                            "Finding the fastest live node."
                        } else {
                            "Finding another live node after the last failure."
                        },
                    failureMessage = lastFailureMessage,
                )
            // Asks the probe for at most two of the deployed profiles. Each result is matched back
            // by equality to its named entry, and any profile not in the list is dropped. If the
            // probe throws, the result is an empty list, and the round falls through to the retry
            // step.
            val candidates =
                runCatching {
                    runtimeProbe
                        .selectAvailableProfiles(
                            connectionProfiles = DEPLOYED_NETWORK_NODE_PROFILES.map { it.connectionProfile },
                            limit = 2,
                        ).mapNotNull { selectedProfile ->
                            DEPLOYED_NETWORK_NODE_PROFILES.firstOrNull { it.connectionProfile == selectedProfile }
                        }
                }.getOrDefault(emptyList())

            // Candidates are tried in the order the probe returned them. For example, if A fails
            // with "timeout", B is then shown as "Trying B after the last failure." and the
            // failure line reads "timeout".
            candidates.forEach { nodeProfile ->
                bootState.value =
                    AppEntryState.Waiting(
                        nodeName = nodeProfile.name,
                        status =
                            if (lastFailureMessage == null) {
                                "Connecting to ${nodeProfile.name}."
                            } else {
                                "Trying ${nodeProfile.name} after the last failure."
                            },
                        failureMessage = lastFailureMessage,
                    )
                runCatching {
                    // The first profile that connects wins. The state becomes Ready with that
                    // node, and the effect returns and stops watching the connection.
                    runtimeProbe.awaitConnected(nodeProfile.connectionProfile)
                }.onSuccess {
                    bootState.value =
                        AppEntryState.Ready(
                            nodeName = nodeProfile.name,
                            connectionProfile = nodeProfile.connectionProfile,
                        )
                    return@LaunchedEffect
                }.onFailure { throwable ->
                    lastFailureMessage = throwable.message ?: "Connection failed."
                }
            }

            // When discovery found nothing, the last connection error is replaced with the
            // discovery message. Otherwise the most recent candidate's error is kept.
            lastFailureMessage =
                if (candidates.isEmpty()) {
                    "No live C2N nodes accepted the ping request."
                } else {
                    lastFailureMessage
                }
            // Names the last candidate that was tried, or none when the list was empty, before the
            // pause.
            bootState.value =
                AppEntryState.Waiting(
                    nodeName = candidates.lastOrNull()?.name,
                    status = "Couldn’t reach the fastest candidate nodes. Retrying discovery.",
                    failureMessage = lastFailureMessage,
                )
            // Waits 1.2 seconds between discovery rounds. delay can be cancelled, so leaving
            // composition or changing the probe ends the loop here.
            delay(1_200)
        }
    }

    ZetrTheme(darkTheme = darkTheme) {
        val showMenu = remember { mutableStateOf(false) }
        // Diagnostics upload confirm dialog
        val showUploadConfirm = remember { mutableStateOf(false) }
        // Both are passed as state holders into uploadPreLoginDiagnostic. The dialog reads them to
        // choose its buttons and text.
        val uploading = remember { mutableStateOf(false) }
        val uploadId = remember { mutableStateOf<String?>(null) }

        // This is a snapshot taken at each recomposition. The Log out item uses it both for its
        // enabled flag and inside its click handler.
        val isAuthenticated = authState is AuthState.Authenticated

        val scope = rememberCoroutineScope()

        // The login/register switch shows only when a node is Ready and nobody is signed in.
        // Otherwise the title reads "Zetr".
        val showAuthSegments = bootState.value is AppEntryState.Ready && !isAuthenticated
        // Inactive segments use a translucent surface and outline, so the selected mode stands out
        // against the top bar.
        val authModeSelectionColors =
            SegmentedButtonDefaults.colors(
                activeContainerColor = MaterialTheme.colorScheme.primary,
                activeContentColor = MaterialTheme.colorScheme.onPrimary,
                activeBorderColor = MaterialTheme.colorScheme.primary,
                inactiveContainerColor =
                    MaterialTheme.colorScheme.surface
                        .copy(alpha = 0.18f),
                inactiveContentColor = MaterialTheme.colorScheme.onSurfaceVariant,
                inactiveBorderColor =
                    MaterialTheme.colorScheme.outline
                        .copy(alpha = 0.45f),
            )

        if (showUploadConfirm.value) {
            // Read when the dialog composes. It is null while the app is still booting and in demo
            // mode, and that null is passed to the upload.
            val readyState = bootState.value as? AppEntryState.Ready
            val connectionProfile = readyState?.connectionProfile
            // Dismissing from outside is ignored while an upload runs, so the dialog stays open
            // until a result or the end of the upload resets uploading.
            AlertDialog(
                onDismissRequest = { if (!uploading.value) showUploadConfirm.value = false },
                confirmButton = {
                    if (uploadId.value == null && !uploading.value) {
                        // The confirm slot has three cases. Upload shows before any attempt,
                        // nothing shows while uploading, and OK shows once an ID has arrived.
                        TextButton(onClick = {
                            uploading.value = true
                            scope.launch {
                                // The coroutine gets the authState captured at this composition,
                                // and reports progress and the result only through the two state
                                // holders.
                                uploadPreLoginDiagnostic(
                                    repository = authRepository,
                                    connectionProfile = connectionProfile,
                                    authState = authState,
                                    preLoginDiagnosticInFlight = uploading,
                                    preLoginDiagnosticResult = uploadId,
                                )
                            }
                        }) { Text("Upload") }
                    } else if (uploadId.value != null) {
                        TextButton(onClick = {
                            showUploadConfirm.value = false
                        }) { Text("OK") }
                    }
                },
                dismissButton = {
                    if (!uploading.value) {
                        // Cancel is hidden during an upload, which matches the blocked dismissal
                        // above.
                        TextButton(onClick = { showUploadConfirm.value = false }) { Text("Cancel") }
                    }
                },
                title = { Text("Report incident") },
                text = {
                    when {
                        // Ordered so that the uploading text wins over a stale ID, and the ID wins
                        // over the first prompt.
                        uploading.value -> Text("Uploading…")
                        uploadId.value != null -> Text("Uploaded. ID: ${uploadId.value}")
                        else -> Text("Report an incident with the local diagnostic log? Message text is not included.")
                    }
                }
            )
        }

        Scaffold(
            topBar = {
                TopAppBar(
                        title = {
                            BoxWithConstraints(
                                modifier = Modifier.fillMaxWidth(),
                                contentAlignment = Alignment.Center,
                            ) {
                                // Under 380dp the switch gets a narrower width cap, less end
                                // padding and a smaller label style, so both segments fit next to
                                // the menu button.
                                val compactAuthRow = maxWidth < 380.dp

                                if (showAuthSegments) {
                                    SingleChoiceSegmentedButtonRow(
                                        modifier =
                                            Modifier
                                                .widthIn(max = if (compactAuthRow) 220.dp else 256.dp)
                                                .padding(end = if (compactAuthRow) 4.dp else 8.dp),
                                    ) {
                                        val segmentStyle =
                                            if (compactAuthRow) {
                                                MaterialTheme.typography.labelMedium
                                            } else {
                                                MaterialTheme.typography.labelLarge
                                            }
                                        SegmentedButton(
                                            selected = selectedAuthMode.value == AuthMode.LOGIN,
                                            onClick = { selectedAuthMode.value = AuthMode.LOGIN },
                                            shape = SegmentedButtonDefaults.itemShape(0, 2),
                                            modifier = Modifier.testTag(AuthUiTags.segmentLogin),
                                            colors = authModeSelectionColors,
                                            label = { Text("Login", style = segmentStyle) },
                                        )
                                        SegmentedButton(
                                            selected = selectedAuthMode.value == AuthMode.REGISTER,
                                            onClick = { selectedAuthMode.value = AuthMode.REGISTER },
                                            shape = SegmentedButtonDefaults.itemShape(1, 2),
                                            modifier = Modifier.testTag(AuthUiTags.segmentRegister),
                                            colors = authModeSelectionColors,
                                            label = { Text("Register", style = segmentStyle) },
                                        )
                                    }
                                } else {
                                    Text("Zetr")
                                }
                            }
                        },
                        actions = {
                            Box(contentAlignment = Alignment.TopStart) {
                                // The menu is anchored to this button inside a Box aligned to the
                                // top start.
                                IconButton(onClick = { showMenu.value = true }) {
                                    Text("⋮")
                                }
                                DropdownMenu(
                                    expanded = showMenu.value,
                                    onDismissRequest = { showMenu.value = false }
                                ) {
                                    // Lists every boot state, including the InitializingCrypto
                                    // object. This item has an empty click handler and serves as a
                                    // status line.
                                    val status = when (val s = bootState.value) {
                                        is AppEntryState.Ready -> "Connected to ${s.nodeName}"
                                        is AppEntryState.Waiting -> "Not connected"
                                        AppEntryState.InitializingCrypto -> "Initializing secure runtime"
                                    }
                                    DropdownMenuItem(
                                        text = { Text(status) },
                                        onClick = { }
                                    )
                                    HorizontalDivider()
                                    DropdownMenuItem(
                                        text = { Text("Log out") },
                                        onClick = {
                                            showMenu.value = false
                                            if (isAuthenticated) {
                                                // Logout runs in the composition's scope, so leaving
                                                // the screen cancels it.
                                                scope.launch { logoutAndForget(authRepository) }
                                            }
                                        },
                                        enabled = isAuthenticated
                                    )
                                    HorizontalDivider()
                                    // Clearing uploadId before opening makes each new report start
                                    // at the Upload prompt rather than at the last result.
                                    DropdownMenuItem(
                                        text = { Text("Report incident") },
                                        onClick = {
                                            showMenu.value = false
                                            uploadId.value = null
                                            showUploadConfirm.value = true
                                        }
                                    )
                                }
                            }
                        }
                    )
            },
        ) { innerPadding ->
            Surface(modifier = Modifier.fillMaxSize()) {
                // Only the Ready state builds the authentication flow. Both waiting states use the
                // same screen with different text.
                when (val state = bootState.value) {
                    AppEntryState.InitializingCrypto ->
                        WaitingForNetworkScreen(
                            nodeName = null,
                            status = "Initializing secure runtime.",
                            failureMessage = null,
                            modifier = Modifier.padding(innerPadding),
                        )
                    is AppEntryState.Waiting ->
                        WaitingForNetworkScreen(
                            nodeName = state.nodeName,
                            status = state.status,
                            failureMessage = state.failureMessage,
                            modifier = Modifier.padding(innerPadding),
                        )
                    is AppEntryState.Ready ->
                        AuthenticationFlowScreen(
                            demoGateway = demoGateway,
                            connectionProfile = state.connectionProfile,
                            authMode = selectedAuthMode.value,
                            services = services,
                            authRepository = authRepository,
                            inviteServerCode = inviteId?.serverCode,
                            modifier = Modifier.padding(innerPadding),
                        )
                }
            }
        }
    }
}

/**
 * Shows a centered card over a vertical gradient, with a spinner, a fixed heading and the status
 * text. The node name and the failure message appear only when they are not null. Below 420dp wide
 * it uses tighter padding, spacing and corners and smaller text styles.
 */
@Composable
private fun WaitingForNetworkScreen(
    nodeName: String?,
    status: String,
    failureMessage: String?,
    modifier: Modifier = Modifier,
) {
    // The test tag on the outer box, together with the one on the status text, lets tests find
    // this screen and read its message.
    BoxWithConstraints(
        modifier =
            modifier
                .fillMaxSize()
                .background(
                    Brush.verticalGradient(
                        listOf(
                            MaterialTheme.colorScheme.primaryContainer
                                .copy(alpha = 0.55f),
                            MaterialTheme.colorScheme.background,
                            MaterialTheme.colorScheme.secondaryContainer
                                .copy(alpha = 0.35f),
                        ),
                    ),
                ).testTag(AuthUiTags.waitingScreen),
        contentAlignment = Alignment.Center,
    ) {
        val compactLayout = maxWidth < 420.dp
        // The width cap is applied before the horizontal padding, the clip and the surface
        // background, so the padding shrinks the visible card rather than adding margin around it.
        Column(
            modifier =
                Modifier
                    .widthIn(max = if (compactLayout) 520.dp else 580.dp)
                    .padding(horizontal = if (compactLayout) 16.dp else 24.dp)
                    .clip(RoundedCornerShape(if (compactLayout) 28.dp else 32.dp))
                    .background(
                        MaterialTheme.colorScheme.surface
                            .copy(alpha = 0.92f),
                    ).padding(
                        horizontal = if (compactLayout) 20.dp else 28.dp,
                        vertical = if (compactLayout) 24.dp else 32.dp,
                    ),
            verticalArrangement = Arrangement.spacedBy(if (compactLayout) 14.dp else 18.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The spinner has no progress value, so it spins for as long as the state stays
            // waiting.
            CircularProgressIndicator()
            Text(
                text = "waiting for the network",
                style =
                    if (compactLayout) {
                        MaterialTheme.typography.headlineSmall
                    } else {
                        MaterialTheme.typography.headlineMedium
                    }
            )
            Text(
                text = status,
                modifier = Modifier.testTag(AuthUiTags.waitingMessage),
                style =
                    if (compactLayout) {
                        MaterialTheme.typography.bodyMedium
                    } else {
                        MaterialTheme.typography.bodyLarge
                    },
            )
            // Shown only while a candidate is being tried or has just failed. It is null during
            // the first discovery and during crypto setup.
            if (nodeName != null) {
                Text(
                    text = "Current node: $nodeName",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelLarge,
                )
            }
            // Drawn in the error color under the status, so both the current step and the last
            // failure are visible at the same time.
            if (failureMessage != null) {
                Text(
                    text = failureMessage,
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }
    }
}
