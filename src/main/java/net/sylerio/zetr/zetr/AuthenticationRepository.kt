/*
 * Runs the sign-in lifecycle and publishes each outcome as an AuthState through one StateFlow. The
 * entry points are restoring a remembered session, recovering an identity from a vault,
 * registering a new vault identity, checking a login, logging out and uploading a diagnostic log.
 * Restore, recovery and registration all end in openAuthenticatedSession, which closes any current
 * app session and opens a new one through the platform factory, retrying connection failures. The
 * mutable fields currentAppSession, restoreJob and cryptoReady are shared by these paths.
 * Recovery, registration and logout cancel and join a pending restore before they change state, so
 * the older result cannot overwrite theirs.
 */
package net.sylerio.zetr.zetr

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout

import kotlin.time.Clock

import net.sylerio.crypto2.SigningSecretKey
import net.sylerio.crypto2.initCrypto
import net.sylerio.zetr.bus.protocol.BinaryData
import net.sylerio.zetr.rpc.ClientConnectionProfile
import net.sylerio.zetr.rpc.RestoredClientSession
import net.sylerio.zetr.rpc.buildClientIdentityVaultPayload
import net.sylerio.zetr.rpc.open
import net.sylerio.zetr.rpc.principalId
import net.sylerio.zetr.rpc.signingKey
import net.sylerio.zetr.rpc.storeClientSession

/**
 * Implements AuthScreenController on top of the platform services. demoGateway is used only when
 * the platform supplies no gatewayFactory.
 */
class AuthenticationRepository(
    private val demoGateway: ClientAuthVaultGateway,
    private val platformServices: ClientAuthPlatformServices,
) : AuthScreenController {
    /**
     * SupervisorJob keeps the scope alive when one launched child fails. Work launched here runs
     * on Dispatchers.Default, not in the caller's coroutine.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * Set only after initCrypto returns. If initCrypto throws, the flag stays false and the next
     * ensureCrypto call tries again.
     */
    private var cryptoReady = false
    /**
     * The app session opened by the last successful openAuthenticatedSession. It is closed before
     * a new one is opened and on logout, and it is null when no factory exists or no session is
     * open.
     */
    private var currentAppSession: ClientAppSession? = null
    /** The background open of a restored session; a logout or another sign-in cancels it first. */
    private var restoreJob: Job? = null
    /**
     * Every instance starts signed out with a prompt. Later transitions only replace this value
     * and never read it back.
     */
    private val _state = MutableStateFlow<AuthState>(AuthState.SignedOut("Sign in or create your account to continue."))
    override val state: StateFlow<AuthState> = _state

    /**
     * Publishes an optimistic Authenticated state from the locally stored session, then opens the
     * live session in the background. The call returns without waiting for the network.
     */
    override suspend fun restoreRememberedSession(
        connectionProfileOverride: ClientConnectionProfile?,
    ) {
        ensureCrypto()
        traceAuth("restore start override=${connectionProfileOverride != null}")
        val stored = platformServices.sessionStore.load()
        // When nothing is stored, the method returns and leaves the current state untouched, so no
        // failure is shown.
        if (stored == null) return
        // open yields null when the stored blob can't be opened with localProtection, and fails
        // when the protection refuses (a biometric prompt cancelled or failed): both leave the
        // session unrestored. An override replaces the saved profile for this run only; the stored
        // copy is not rewritten.
        val restored = try {
            stored.open(platformServices.localProtection)
        } catch (cancelled: CancellationException) {
            // Cancellation is rethrown so the coroutine still cancels normally instead of being
            // reported as a failed restore.
            throw cancelled
        } catch (_: Exception) {
            null
        }?.let { session ->
            if (connectionProfileOverride != null) {
                session.copy(connectionProfile = connectionProfileOverride)
            } else {
                session
            }
        }
        // Only reached when opening failed, so the SESSION_RESTORE failure describes the stored
        // blob, not the network.
        if (restored == null) {
            traceAuth("restore failed reason=session-open")
            _state.value = AuthState.SignedOut(
                status = "Couldn’t restore the saved session on this device.",
                failure = AuthFailure(
                    kind = AuthFailureKind.SESSION_RESTORE,
                    message = "Couldn’t restore the saved session on this device.",
                ),
            )
            return
        }
        traceAuth("restore loaded principal=${restored.principalId.toHex().take(8)} hasProfile=${restored.connectionProfile != null}")
        // The local store is built for this principal only if the platform supplies a factory. A
        // failing reloadFromDisk is ignored, and the store is still handed to the session.
        val localStore = platformServices.localDataStoreFactory?.invoke(restored.principalId)?.also {
            runCatching { it.reloadFromDisk() }
        }
        // Set before any network work so the UI can show the signed-in view at once, labelled with
        // the LOCAL_SESSION source.
        _state.value = AuthState.Authenticated(
            session = restored.toAuthenticatedSession(
                source = AuthSource.LOCAL_SESSION,
                localDataStore = localStore,
            ),
            status = "Opening your secure session.",
        )
        // Launched in the repository scope so restoreRememberedSession returns without waiting for
        // the network; a logout or another sign-in cancels it before it can replace their state.
        restoreJob = scope.launch {
            // preserveStateOnFailure keeps the optimistic state when the open fails: no SignedOut
            // is published, the null result ends the coroutine, and the user stays on the locally
            // restored session.
            val authenticated = openAuthenticatedSession(
                restored = restored,
                source = AuthSource.LOCAL_SESSION,
                successStatus = "Welcome back. Your secure session is ready.",
                preserveStateOnFailure = true,
            ) ?: return@launch
            traceAuth("restore ok principal=${restored.principalId.toHex().take(8)}")
            _state.value = authenticated
        }
    }

    /**
     * Fetches the identity payload from the vault with the login, realm and passphrase. It then
     * saves the session locally and opens the authenticated session.
     */
    override suspend fun recoverFromVault(
        login: String,
        realm: String,
        passphrase: String,
        connectionProfile: ClientConnectionProfile?,
    ) {
        // Joining, not just cancelling, ensures the background restore has fully stopped before
        // this method writes the state.
        restoreJob?.cancelAndJoin()
        // A null gateway means a gateway factory exists but no connection profile was given. That
        // case is reported as a connection failure.
        val gateway = resolveGateway(connectionProfile)
        if (gateway == null) {
            _state.value = AuthState.SignedOut(
                status = "A live bus connection is required before signing in.",
                failure = AuthFailure(
                    kind = AuthFailureKind.CONNECTION,
                    message = "A live bus connection is required before signing in.",
                ),
            )
            return
        }
        ensureCrypto()
        val resolvedLogin = resolveVaultLogin(login, connectionProfile)
        // Used only in the trace line; the gateway itself is chosen from the profile.
        val endpoint = connectionProfile?.endpointAddress ?: "default"
        traceAuth("recover-vault start login=$resolvedLogin realm=$realm endpoint=$endpoint")
        _state.value = AuthState.Busy("Checking your account.")
        val payloadResult = runGuardedNetworkAction(
            operation = "Recover vault identity",
            connectionMessage = "Couldn’t connect to the bus. Check the network and try again.",
        ) { recoverFromVaultPayload(gateway, resolvedLogin, realm, passphrase) }
        // Network or guarded failures map straight to SignedOut with the same failure. Only
        // Success continues.
        val payload = when (payloadResult) {
            is GuardedAuthActionResult.Failure -> {
                traceAuth("recover-vault network-failure kind=${payloadResult.failure.kind} msg=${payloadResult.failure.message}")
                _state.value = AuthState.SignedOut(
                    status = payloadResult.failure.message,
                    failure = payloadResult.failure,
                )
                return
            }
            is GuardedAuthActionResult.Success -> payloadResult.value
        }
        // A successful call with no payload is reported as invalid credentials, so the user sees
        // no difference between a wrong password and a vault that does not exist.
        if (payload == null) {
            traceAuth("recover-vault identity-null login=$resolvedLogin realm=$realm — invalid credentials or vault not found")
            _state.value = AuthState.SignedOut(
                status = "Invalid login or password.",
                failure = AuthFailure(
                    kind = AuthFailureKind.INVALID_CREDENTIALS,
                    message = "Invalid login or password.",
                ),
            )
            return
        }
        traceAuth("recover-vault identity-ok login=$resolvedLogin principalId=${payload.principalId().toHex().take(8)}")
        val signingKey = payload.signingKey()
        // updatedAtMs marks this sign-in, while createdAtMs keeps the value stored in the payload.
        val now = Clock.System.now().toEpochMilliseconds()
        // The login and realm stored in the payload win over the typed values, which serve only as
        // fallbacks when the payload lacks them.
        val restored = RestoredClientSession(
            principalId = payload.principalId(),
            signingKey = signingKey,
            login = payload.login ?: resolvedLogin,
            realm = payload.realm ?: realm,
            vaultId = payload.vaultId,
            connectionProfile = connectionProfile,
            vaultPassphrase = passphrase,
            createdAtMs = payload.createdAtMs,
            updatedAtMs = now,
        )
        // The session is saved before the live open, so it stays remembered even if opening below
        // fails.
        platformServices.sessionStore.save(
            storeClientSession(
                signingKey,
                platformServices.localProtection,
                restored.login,
                restored.realm,
                restored.vaultId,
                restored.connectionProfile,
                restored.vaultPassphrase,
                restored.createdAtMs,
                restored.updatedAtMs,
            ),
        )
        // On null, openAuthenticatedSession has already published SignedOut, because
        // preserveStateOnFailure is false here.
        val authenticated = openAuthenticatedSession(
            restored = restored,
            source = AuthSource.VAULT_RECOVERY,
            successStatus = "Signed in successfully.",
        ) ?: return
        _state.value = authenticated
    }

    /**
     * Validates the input, creates a fresh signing key and vault payload, and backs them up
     * through the gateway. It then saves and opens the session the same way recovery does.
     */
    override suspend fun registerVaultIdentity(
        login: String,
        realm: String,
        passphrase: String,
        inviteCode: String,
        connectionProfile: ClientConnectionProfile?,
    ) {
        restoreJob?.cancelAndJoin()
        val gateway = resolveGateway(connectionProfile)
        if (gateway == null) {
            val failure = AuthFailure(
                kind = AuthFailureKind.CONNECTION,
                message = "A live bus connection is required before registration.",
            )
            _state.value = AuthState.SignedOut(
                status = failure.message,
                failure = failure,
            )
            return
        }
        ensureCrypto()
        val resolvedLogin = resolveVaultLogin(login, connectionProfile)
        // The validator returns a failure or null. A failure is published and ends the call before
        // any network traffic happens.
        validateRegistrationLogin(
            login = resolvedLogin,
            allowTestUsers = platformServices.allowTestAccountLogins,
        )?.let { failure ->
            _state.value = AuthState.SignedOut(
                status = failure.message,
                failure = failure,
            )
            return
        }
        // isBlank rejects both empty and whitespace-only invite codes.
        if (inviteCode.isBlank()) {
            _state.value = AuthState.SignedOut(
                status = "Invite code is required.",
                failure = AuthFailure(
                    kind = AuthFailureKind.INVALID_INVITE,
                    message = "Invite code is required.",
                ),
            )
            return
        }
        _state.value = AuthState.Busy("Creating your secure identity.")
        // The identity key is generated on this device. The vault id is 32 random bytes, and the
        // principal id later comes from the payload built with this key.
        val signingKey = SigningSecretKey.new()
        val now = Clock.System.now().toEpochMilliseconds()
        val payload = buildClientIdentityVaultPayload(
            signingKey = signingKey,
            vaultId = BinaryData.random(32),
            login = resolvedLogin,
            realm = realm,
            createdAtMs = now,
            lastOpenedAtMs = now,
        )
        val stored = when (
            val result = runGuardedNetworkAction(
                operation = "Register vault identity",
                connectionMessage = "Couldn’t connect to the bus. Check the network and try again.",
            ) {
                registerVaultIdentityBackup(gateway, resolvedLogin, realm, passphrase, inviteCode, payload)
            }
        ) {
            is GuardedAuthActionResult.Failure -> {
                _state.value = AuthState.SignedOut(
                    status = result.failure.message,
                    failure = result.failure,
                )
                return
            }
            is GuardedAuthActionResult.Success -> result.value
        }
        // An unsuccessful backup uses its own failure when present. Otherwise its message is
        // wrapped in an UNKNOWN failure, so status and failure always carry the same text.
        if (!stored.success) {
            _state.value = AuthState.SignedOut(
                status = stored.failure?.message ?: stored.message,
                failure = stored.failure ?: AuthFailure(AuthFailureKind.UNKNOWN, stored.message),
            )
            return
        }
        // Both timestamps equal the creation time, matching the payload's createdAtMs and
        // lastOpenedAtMs.
        val restored = RestoredClientSession(
            principalId = payload.principalId(),
            signingKey = signingKey,
            login = resolvedLogin,
            realm = realm,
            vaultId = payload.vaultId,
            connectionProfile = connectionProfile,
            vaultPassphrase = passphrase,
            createdAtMs = now,
            updatedAtMs = now,
        )
        platformServices.sessionStore.save(
            storeClientSession(
                signingKey,
                platformServices.localProtection,
                restored.login,
                restored.realm,
                restored.vaultId,
                restored.connectionProfile,
                restored.vaultPassphrase,
                restored.createdAtMs,
                restored.updatedAtMs,
            ),
        )
        val authenticated = openAuthenticatedSession(
            restored = restored,
            source = AuthSource.VAULT_REGISTRATION,
            successStatus = "Account created successfully.",
        ) ?: return
        // A backup warning is shown as a sync notice, not in progress because the backup already
        // succeeded.
        _state.value = stored.warning?.let {
            authenticated.copy(
                syncNotice = AuthState.SyncNotice(
                    message = it,
                    inProgress = false,
                ),
            )
        } ?: authenticated
    }

    /**
     * Returns null when the login is free and otherwise returns the failure to show. It never
     * writes the state.
     */
    override suspend fun checkRegistrationLogin(
        login: String,
        realm: String,
        connectionProfile: ClientConnectionProfile?,
    ): AuthFailure? {
        val gateway = resolveGateway(connectionProfile) ?: return AuthFailure(
            kind = AuthFailureKind.CONNECTION,
            message = "A live bus connection is required before registration.",
        )
        ensureCrypto()
        val resolvedLogin = resolveVaultLogin(login, connectionProfile)
        validateRegistrationLogin(
            login = resolvedLogin,
            allowTestUsers = platformServices.allowTestAccountLogins,
        )?.let { return it }
        return when (
            val result = runGuardedNetworkAction(
                operation = "Check login availability",
                connectionMessage = "Couldn’t connect to the bus. Check the network and try again.",
            ) {
                checkRegistrationLoginResult(gateway, resolvedLogin, realm)
            }
        ) {
            is GuardedAuthActionResult.Failure -> result.failure
            is GuardedAuthActionResult.Success -> if (result.value) null else AuthFailure(
                kind = AuthFailureKind.LOGIN_TAKEN,
                message = "This login is already taken.",
            )
        }
    }

    /**
     * Logs out and publishes SignedOut. The saved session is kept unless forgetLocalSession is
     * true.
     */
    override suspend fun logout(forgetLocalSession: Boolean) {
        restoreJob?.cancelAndJoin()
        // Close errors are ignored so logout always reaches the SignedOut state.
        runCatching { currentAppSession?.close() }
        currentAppSession = null
        if (forgetLocalSession) {
            // When false, the stored session survives, and restoreRememberedSession can sign the
            // user in again later.
            platformServices.sessionStore.clear()
        }
        _state.value = AuthState.SignedOut("Signed out.")
    }

    /**
     * Uploads a log and returns the server reply, or null on any failure, timeout or missing
     * prerequisite.
     */
    override suspend fun sendDiagnosticLog(
        connectionProfile: ClientConnectionProfile?,
        platform: String,
        log: String,
        loginName: String?,
    ): String? {
        // Authenticated session: send over its connection (no extra login needed).
        val authenticated = currentAppSession
        // The existing connection is used only for a MessengerClientAppSession and a non-null
        // profile. Otherwise the upload falls through to an anonymous session.
        if (authenticated is MessengerClientAppSession && connectionProfile != null) {
            return runCatching {
                // A failure or timeout over the existing session returns null and does not fall
                // back to the anonymous path.
                withTimeout(30_000L) { sendDiagnosticLogUpload(authenticated, platform, log, loginName) }
            }.getOrNull()
        }
        // Otherwise open an anonymous connection.
        val openAnon = platformServices.openAnonymousSession ?: return null
        // Without a profile, no anonymous connection can be opened.
        connectionProfile ?: return null
        val session = runCatching { openAnon(connectionProfile) }.getOrElse { return null }
        try {
            return withTimeout(30_000L) { sendDiagnosticLogWithNewClient(session, platform, log, loginName) }
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (_: Exception) {
            return null
        } finally {
            // The anonymous session belongs to this call, so it is closed on success, failure and
            // cancellation alike.
            runCatching { session.close() }
        }
    }

    /**
     * Runs initCrypto once per repository. Callers invoke it before building keys or opening
     * stored sessions.
     */
    private suspend fun ensureCrypto() {
        if (cryptoReady) return
        initCrypto()
        cryptoReady = true
    }

    /**
     * Returns the Authenticated state for the caller to publish, or null after a failure. When
     * preserveStateOnFailure is false, that failure has already been published as SignedOut.
     * Without an app session factory, it returns Authenticated with no app session.
     */
    private suspend fun openAuthenticatedSession(
        restored: RestoredClientSession,
        source: AuthSource,
        successStatus: String,
        preserveStateOnFailure: Boolean = false,
    ): AuthState.Authenticated? {
        val startedAtMs = Clock.System.now().toEpochMilliseconds()
        val principalHex = restored.principalId.toHex().take(8)
        traceAuth("open-auth start source=$source principal=$principalHex hasFactory=${platformServices.appSessionFactory != null}")
        // The previous session is closed first, so two live sessions never exist at once, even
        // when the new open fails.
        runCatching { currentAppSession?.close() }
        currentAppSession = null
        val openedAppSession = platformServices.appSessionFactory?.let { factory ->
            // Connection failures are retried a few times with a short pause before giving up.
            val attempts = 4
            var lastFailure: AuthFailure? = null
            var opened: ClientAppSession? = null
            // With 4 attempts, a CONNECTION failure on attempts 0 to 2 waits 500 ms and retries. A
            // CONNECTION failure on attempt 3 gives up, so there are at most 1.5 s of pauses. Any
            // other failure gives up at once.
            for (attempt in 0 until attempts) {
                when (
                    val result = runGuardedNetworkAction(
                        operation = "Open authenticated session",
                        connectionMessage = "Couldn’t reconnect to the bus. Check the network and try again.",
                        unexpectedMessage = "Connected, but the secure session could not be restored.",
                    ) { openFactorySession(source, attempt, factory, restored) }
                ) {
                    is GuardedAuthActionResult.Success -> {
                        traceAuth("open-auth factory-open ok source=$source attempt=${attempt + 1}/$attempts tookMs=${Clock.System.now().toEpochMilliseconds() - startedAtMs}")
                        opened = result.value
                        break
                    }
                    is GuardedAuthActionResult.Failure -> {
                        // Non-connection failures are rewritten as SESSION_RESTORE but keep their
                        // details, so only connection problems are retried.
                        lastFailure = if (result.failure.kind == AuthFailureKind.CONNECTION) {
                            result.failure
                        } else {
                            AuthFailure(
                                kind = AuthFailureKind.SESSION_RESTORE,
                                message = "Connected, but the secure session could not be restored.",
                                details = result.failure.details,
                            )
                        }
                        val isTransientAuthIssue = lastFailure.kind == AuthFailureKind.CONNECTION
                        traceAuth(
                            "open-auth factory-open failed source=$source attempt=${attempt + 1}/$attempts " +
                                "kind=${lastFailure.kind} error=${lastFailure.message}",
                        )
                        if (!isTransientAuthIssue || attempt == attempts - 1) {
                            if (!preserveStateOnFailure) {
                                _state.value = AuthState.SignedOut(
                                    status = lastFailure.message,
                                    failure = lastFailure,
                                )
                            }
                            return null
                        }
                        delay(500)
                    }
                }
            }
            opened ?: run {
                val failure = lastFailure ?: AuthFailure(
                    kind = AuthFailureKind.CONNECTION,
                    message = "Couldn’t reconnect to the bus. Check the network and try again.",
                )
                if (!preserveStateOnFailure) {
                    _state.value = AuthState.SignedOut(
                        status = failure.message,
                        failure = failure,
                    )
                }
                return null
            }
        }
        // Stays null when no factory is configured. sendDiagnosticLog then uses an anonymous
        // connection.
        currentAppSession = openedAppSession
        traceAuth("open-auth ok source=$source tookMs=${Clock.System.now().toEpochMilliseconds() - startedAtMs} managed=${openedAppSession != null}")
        // Only a messenger session provides a local data store. Other session types leave it null
        // here.
        val openedMessengerSession = openedAppSession as? MessengerClientAppSession
        return AuthState.Authenticated(
            session = restored.toAuthenticatedSession(
                source = source,
                appSession = openedAppSession,
                localDataStore = openedMessengerSession?.localDataStore,
            ),
            status = successStatus,
        )
    }

    /**
     * With a profile and a factory, a gateway is created for that profile. With a factory but no
     * profile, the result is null, which callers report as a missing connection. With no factory,
     * demoGateway is used whatever the profile.
     */
    private fun resolveGateway(connectionProfile: ClientConnectionProfile?): ClientAuthVaultGateway? {
        val factory = platformServices.gatewayFactory
        if (connectionProfile != null && factory != null) {
            return factory.create(connectionProfile)
        }
        return if (factory != null) null else demoGateway
    }
}
