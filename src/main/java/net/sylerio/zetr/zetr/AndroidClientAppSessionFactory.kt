/*
 * Turns a restored client session into a ready app session. It checks the required restored
 * fields, then starts auto-reconnecting messenger and RPC sessions on one shared supervisor scope
 * and waits for each to become stable. Over the RPC session it opens a protected messenger session
 * that uses vault-backed prekeys. The result is wrapped with a per-principal on-disk store and a
 * sync context factory, and the health watchdog and notification registration are launched in the
 * same scope. Each step consumes objects made by the earlier ones, and closing the returned
 * session hands all of them to closeAppSession.
 */
package net.sylerio.zetr.zetr

import androidx.fragment.app.FragmentActivity
import io.ktor.client.HttpClient
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.launch
import net.sylerio.zetr.bus.protocol.AutoReconnectC2nClientSession
import net.sylerio.zetr.bus.protocol.C2nTcpConnectionDriver
import net.sylerio.zetr.bus.protocol.ClientSessionFanout
import net.sylerio.zetr.bus.protocol.DeliveredClientBlock
import net.sylerio.zetr.rpc.ClientLocalDataStore
import net.sylerio.zetr.rpc.E2eClient
import net.sylerio.zetr.rpc.E2ePrekeyRotationConfig
import net.sylerio.zetr.rpc.E2eProtectedSessionRuntimeConfig
import net.sylerio.zetr.rpc.E2eVaultStoreConfig
import net.sylerio.zetr.rpc.MessengerSyncContext
import net.sylerio.zetr.rpc.RestoredClientSession
import net.sylerio.zetr.rpc.RpcClientConfig
import net.sylerio.zetr.rpc.VaultClient
import net.sylerio.zetr.rpc.isMessengerProtectedTransportBlock
import net.sylerio.zetr.rpc.openProtectedSessionWithVaultBackedPrekeys
import net.sylerio.zetr.trace.ZetrTrace

/**
 * The activity supplies filesDir for the local store and is passed on to closing and notification
 * registration, while httpClient and tcpDriver are reused by every connection this factory opens.
 */
class AndroidClientAppSessionFactory(
    private val deviceId: String,
    private val activity: FragmentActivity,
    private val httpClient: HttpClient,
    private val tcpDriver: C2nTcpConnectionDriver,
) : ClientAppSessionFactory {
    /**
     * All five required fields are checked before any scope, job or connection exists, so a
     * missing field throws IllegalArgumentException with nothing to release.
     */
    override suspend fun open(restoredSession: RestoredClientSession): ClientAppSession {
        val connectionProfile = restoredSession.connectionProfile
            ?: throw IllegalArgumentException("connection profile is required to open the secure session")
        val login = restoredSession.login
            ?: throw IllegalArgumentException("login is required to open the secure session")
        val realm = restoredSession.realm
            ?: throw IllegalArgumentException("realm is required to open the secure session")
        val vaultId = restoredSession.vaultId
            ?: throw IllegalArgumentException("vault id is required to open the secure session")
        val vaultPassphrase = restoredSession.vaultPassphrase
            ?: throw IllegalArgumentException("vault passphrase is required to open the secure session")
        // The SupervisorJob keeps one failing child, such as the watchdog, from cancelling its
        // siblings. The scope is not a child of the caller's job, so after a successful open it
        // lives until closeAppSession or a failure cancels it.
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        // An open cancelled before it returns ends the scope, so the sessions started in it stop
        // reconnecting.
        val cancelWithOpen = currentCoroutineContext()[Job]?.invokeOnCompletion { if (it != null) scope.cancel() }
        // The same deviceId with different labels yields separate endpoint ids for the messenger
        // and RPC connections.
        val messengerEndpoint = stableC2nEndpointId(deviceId, "messenger")
        val rpcEndpoint = stableC2nEndpointId(deviceId, "rpc")
        // The connection and session openers are passed as lambdas rather than as opened objects,
        // so the reconnecting wrapper runs them itself whenever it needs a fresh connection.
        val messengerSession = AutoReconnectC2nClientSession(
            scope = scope,
            delegateFactory = {
                openSharedConnection(
                    client = httpClient,
                    driver = tcpDriver,
                    profile = connectionProfile,
                )
            },
            expectedNodeSigningKey = connectionProfile.expectedNodeSigningKey,
            clientSigningKey = restoredSession.signingKey,
            requesterEndpoint = messengerEndpoint,
            sessionFactory = {
                openSharedSession(
                    client = httpClient,
                    driver = tcpDriver,
                    profile = connectionProfile,
                    session = restoredSession,
                    scope = scope,
                    endpointId = messengerEndpoint,
                )
            },
        )
        // A timed-out wait is only logged. Opening goes on with a session that may not be
        // connected yet, and the auto-reconnect wrapper keeps trying.
        if (!messengerSession.awaitStableConnectedForAppSession()) {
            ZetrTrace.log(
                "android-app-session",
                "messenger stable connection wait timed out node=${connectionProfile.endpointAddress}",
            )
        }
        // This is built the same way as the messenger session but uses the RPC opener functions
        // and its own endpoint id.
        val rpcSession = AutoReconnectC2nClientSession(
            scope = scope,
            delegateFactory = {
                openRpcConnection(
                    client = httpClient,
                    driver = tcpDriver,
                    profile = connectionProfile,
                )
            },
            expectedNodeSigningKey = connectionProfile.expectedNodeSigningKey,
            clientSigningKey = restoredSession.signingKey,
            requesterEndpoint = rpcEndpoint,
            sessionFactory = {
                openRpcSession(
                    client = httpClient,
                    driver = tcpDriver,
                    profile = connectionProfile,
                    session = restoredSession,
                    scope = scope,
                    endpointId = rpcEndpoint,
                )
            },
        )
        if (!rpcSession.awaitStableConnectedForAppSession()) {
            ZetrTrace.log(
                "android-app-session",
                "rpc stable connection wait timed out node=${connectionProfile.endpointAddress}",
            )
        }
        // messengerTransport sees only the blocks from the messenger session for which
        // isMessengerProtectedTransportBlock returns true.
        val fanout = ClientSessionFanout(messengerSession)
        val messengerTransport = fanout.open(DeliveredClientBlock::isMessengerProtectedTransportBlock)
        // The E2E client and the vault client both run over rpcSession and address the node by its
        // nodePrincipalId.
        val rpcClient = E2eClient(
            clientSession = rpcSession,
            remoteId = connectionProfile.nodePrincipalId,
            config = RpcClientConfig(8.seconds),
        )
        val vaultClient = VaultClient(
            clientSession = rpcSession,
            remoteId = connectionProfile.nodePrincipalId,
        )
        // If opening the protected session throws, the RPC client, vault client, RPC session and
        // fanout (with the messenger session) are closed and the scope is cancelled before the
        // original throwable is rethrown. Each close is wrapped separately, so one failing close
        // does not skip the others.
        val opened = try {
            // With rotateOnOpen false, no prekey rotation happens during the open.
            // startRotationLoop starts a background check every 2.seconds, which is 2000 ms.
            messengerTransport.openProtectedSessionWithVaultBackedPrekeys(
                e2eClient = rpcClient,
                vaultClient = vaultClient,
                storeConfig = E2eVaultStoreConfig(
                    login = login,
                    realm = realm,
                    passphrase = vaultPassphrase,
                    vaultId = vaultId,
                    ownerSigningKey = restoredSession.signingKey,
                ),
                runtime = E2eProtectedSessionRuntimeConfig(
                    rotateOnOpen = false,
                    startRotationLoop = true,
                    rotationConfig = E2ePrekeyRotationConfig(checkIntervalMs = 2.seconds.inWholeMilliseconds),
                ),
            )
        } catch (t: Throwable) {
            // release what was opened so far, ignoring secondary failures
            runCatching { rpcClient.close() }
            runCatching { vaultClient.close() }
            runCatching { rpcSession.close() }
            runCatching { fanout.close() }
            // Cancelling the scope stops the reconnect loops of both sessions before the original
            // failure propagates.
            scope.cancel()
            throw t
        }
        // Each principal gets its own directory named after the first 16 hex characters of its id.
        // For example, an id whose hex begins "0a1b2c3d4e5f6071" is stored under
        // filesDir/local-store/0a1b2c3d4e5f6071.
        val localStore = ClientLocalDataStore(
            raw = FileLocalStore(
                dir = activity.filesDir
                    .resolve("local-store")
                    .resolve(restoredSession.principalId.toHex().take(16)),
            ),
            principalId = restoredSession.principalId,
            scope = scope,
        )
        // Data saved by an earlier session is loaded before the app session is built and returned.
        localStore.reloadFromDisk()
        // onClose passes closeAppSession the same objects the failure path releases, together with
        // the activity and the shared scope. contextFactory builds a MessengerSyncContext for
        // whatever earlyPreviewSink it is given, and that context runs its background work in the
        // shared scope.
        val appSession = ManagedMessengerClientAppSession(
            delegate = OpenedClientAppSession(
                session = opened,
                rpcSession = rpcSession,
                deviceId = deviceId,
                onClose = {
                    closeAppSession(
                        activity = activity,
                        sharedScope = scope,
                        e2eClient = rpcClient,
                        vaultClient = vaultClient,
                        rpcSession = rpcSession,
                        messengerFanout = fanout,
                    )
                },
            ),
            contextFactory = { earlyPreviewSink ->
                MessengerSyncContext(
                    clientSession = opened,
                    ownerPrincipalId = restoredSession.principalId,
                    ownerSigningKey = restoredSession.signingKey,
                    vaultId = vaultId,
                    ownerDisplayName = restoredSession.login,
                    storeSession = rpcSession,
                    onEarlyMessagePreview = earlyPreviewSink,
                    backgroundScope = scope,
                )
            },
            localDataStore = localStore,
            signingKey = restoredSession.signingKey,
        )
        // Both background jobs run in the shared scope, so cancelling it ends them. Because of the
        // supervisor, a failure in one does not cancel the other.
        scope.launch {
            runAndroidHealthWatchdog(
                sharedSession = messengerSession,
                connectionProfile = connectionProfile,
                httpClient = httpClient,
                tcpDriver = tcpDriver,
            )
        }
        scope.launch {
            registerNotificationDevice(
                activity = activity,
                httpClient = httpClient,
                tcpDriver = tcpDriver,
                connectionProfile = connectionProfile,
                deviceId = deviceId,
            )
        }
        // Removing the handler means a later cancellation of the caller's job no longer cancels
        // the scope, which from here on belongs to the returned app session.
        cancelWithOpen?.dispose()
        return appSession
    }
}
