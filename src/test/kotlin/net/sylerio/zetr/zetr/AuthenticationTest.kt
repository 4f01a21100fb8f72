/*
 * Exercises AuthenticationRepository end to end: each test builds one or more devices, drives
 * registration, recovery, restore, failures and logout, and waits on the repository's state flow
 * for the outcome. device() pairs an activity with a repository over an in-memory vault gateway
 * and the app's real Android session store, C2N opener and app session factory. It also appends
 * that repository to the shared repositories list. Passing an earlier activity back into device()
 * reuses its shared preferences, which is how a later start finds the session saved by an earlier
 * one.
 */
package net.sylerio.zetr.zetr

import android.content.Context
import androidx.fragment.app.FragmentActivity
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull
import net.sylerio.zetr.bus.core.RightsTier
import net.sylerio.zetr.rpc.MessagesRepository
import net.sylerio.zetr.rpc.NoOpLocalSecretProtection
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import selnero.Group

/**
 * Sign-in, restore and the failures through AuthenticationRepository, with the app's Android services (C2N
 * sessions, app session factory), against the node stand-in. Boot and sign-up through the screen: MainActivityTest.
 */
@RunWith(RobolectricTestRunner::class)
class AuthenticationTest : AppNodeTest() {
    /** A device: its activity (preferences, files) and the repository over the app's Android services. */
    private fun device(activity: FragmentActivity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()) =
        activity to AuthenticationRepository(
            InMemoryVaultGateway(),
            ClientAuthPlatformServices(
                sessionStore = AndroidSharedPreferencesSessionStore(activity.getSharedPreferences("zetr.auth.session", Context.MODE_PRIVATE)),
                localProtection = NoOpLocalSecretProtection,
                gatewayFactory = object : ClientAuthGatewayFactory {
                    override fun create(connectionProfile: net.sylerio.zetr.rpc.ClientConnectionProfile) =
                        SessionOpeningClientAuthGateway(connectionProfile) { profile, key ->
                            openAndroidC2nSession(httpClient, tcpDriver, profile, key, scope)
                        }
                },
                appSessionFactory = AndroidClientAppSessionFactory("device-${repositories.size}", activity, httpClient, tcpDriver),
            ),
        ).also { repositories += it }

    /**
     * Bounds each test at 60 seconds, so a state flow that never reaches the awaited value fails
     * the test rather than hanging the run.
     */
    private fun test(body: suspend () -> Unit) = runBlocking { withTimeout(60_000) { body() } }

    /**
     * Suspends until an attempt has finished: SignedOut, or Authenticated with its app session
     * attached. An Authenticated state whose appSession is still null is skipped, so assertions on
     * the session's app session and source see the final state.
     */
    private suspend fun AuthenticationRepository.settled(): AuthState =
        state.first { it is AuthState.SignedOut || (it as? AuthState.Authenticated)?.session?.appSession != null }

    @Test
    fun registerThenRecoverOnAnotherDeviceThenRestore() = test {
        val profile = profiles.first()
        val (_, first) = device()
        // Null means the login is free; after registration the same login in another letter case
        // reports LOGIN_TAKEN, so the check ignores case.
        assertNull(first.checkRegistrationLogin("alice", "zetr", profile))
        first.registerVaultIdentity("alice", "zetr", "correct horse", invite(RightsTier.KNOWN), profile)
        val registered = assertIs<AuthState.Authenticated>(first.settled())
        assertEquals(AuthSource.VAULT_REGISTRATION, registered.session.source)
        assertIs<MessengerClientAppSession>(registered.session.appSession)
        assertEquals(AuthFailureKind.LOGIN_TAKEN, first.checkRegistrationLogin("Alice", "zetr", profile)?.kind)

        // A fresh activity has empty preferences, so this device has no saved session and must
        // recover from the vault by password.
        val (secondActivity, second) = device()
        second.recoverFromVault("alice", "zetr", "correct horse", profile)
        val recovered = assertIs<AuthState.Authenticated>(second.settled())
        assertEquals(registered.session.principalId, recovered.session.principalId)
        // Keeping the local session leaves it in secondActivity's preferences for the restart
        // below.
        second.logout(forgetLocalSession = false)

        // next start on the second device: the saved session comes back without a password
        val (_, restarted) = device(secondActivity)
        // The same activity means the same preferences, so restore finds the session saved by the
        // recovery and reports source LOCAL_SESSION.
        restarted.restoreRememberedSession()
        val restored = assertIs<AuthState.Authenticated>(restarted.settled())
        assertEquals(AuthSource.LOCAL_SESSION, restored.session.source)
        assertEquals(registered.session.principalId, restored.session.principalId)
    }

    @Test
    fun failuresAndLogout() = test {
        val profile = profiles.first()
        val (activity, first) = device()
        // bob takes the login on the first device, so the second device's attempts below fail on
        // the server side.
        first.registerVaultIdentity("bob", "zetr", "pass", invite(RightsTier.KNOWN), profile)
        assertIs<AuthState.Authenticated>(first.settled())

        val (_, other) = device()
        // A malformed invite string ends in SignedOut with failure kind INVALID_INVITE; no session
        // is created.
        assertEquals(AuthFailureKind.INVALID_INVITE, other.run {
            registerVaultIdentity("carol", "zetr", "pass", "not-an-invite", profile)
            (settled() as AuthState.SignedOut).failure?.kind
        })
        // An existing login with a valid invite fails as LOGIN_TAKEN; a wrong password on recovery
        // fails as INVALID_CREDENTIALS.
        other.registerVaultIdentity("bob", "zetr", "other", invite(RightsTier.KNOWN), profile)
        assertEquals(AuthFailureKind.LOGIN_TAKEN, (other.settled() as AuthState.SignedOut).failure?.kind)
        other.recoverFromVault("bob", "zetr", "wrong", profile)
        assertEquals(AuthFailureKind.INVALID_CREDENTIALS, (other.settled() as AuthState.SignedOut).failure?.kind)

        // log out forgets the session: the next start on this device stays signed out
        first.logout(forgetLocalSession = true)
        val (_, restarted) = device(activity)
        restarted.restoreRememberedSession()
        // Read from state.value directly: with nothing saved, restore must leave exactly the
        // default signed-out message with no failure attached.
        assertEquals(AuthState.SignedOut("Sign in or create your account to continue."), restarted.state.value)
    }

    @Test
    fun aMessageSentRightBeforeLogoutIsSavedAndALogoutDuringRestoreStaysSignedOut() = test {
        val (activity, first) = device()
        first.registerVaultIdentity("dora", "zetr", "pass", invite(RightsTier.KNOWN), profiles.first())
        val session = assertIs<AuthState.Authenticated>(first.settled()).session
        // dora is the only member, so the message needs no peer to be stored locally.
        val group = Group(name = "notes", memberPrincipalIds = listOf(session.principalId))
        (session.appSession as MessengerClientAppSession).run { upsertGroup(group); appendGroupMessage(group.groupId.value, "kept") }
        // Logout follows the append at once; the restore at the end checks that the message was
        // persisted anyway.
        first.logout(forgetLocalSession = false)

        // the next start: a logout while the saved session still opens is not undone by that open
        val lanes = node.router.laneCount()
        val (_, restarted) = device(activity)
        restarted.restoreRememberedSession()
        restarted.logout(forgetLocalSession = false)
        // Null means no Authenticated state appeared within 10 seconds, so the restore that
        // finished after logout did not sign back in.
        assertNull(withTimeoutOrNull(10_000) { restarted.state.first { it is AuthState.Authenticated } })
        // nor does a connection it opened stay behind
        assertEquals(lanes, node.router.laneCount())

        val (_, again) = device(activity)
        again.restoreRememberedSession()
        // A third start on the same preferences restores normally; the message store is read
        // through the sync service's store.
        val messenger = assertIs<AuthState.Authenticated>(again.settled()).session.appSession as ManagedMessengerClientAppSession
        val saved = messenger.messengerSyncService.withStore { MessagesRepository(it).loadAll(group.groupId) }
        // Exactly one message with body "kept" survives the logout and the interrupted restore.
        assertEquals(listOf("kept"), saved.map { it.body.text })
    }
}
