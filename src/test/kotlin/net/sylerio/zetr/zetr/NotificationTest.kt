package net.sylerio.zetr.zetr

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.fragment.app.FragmentActivity
import java.util.concurrent.TimeUnit
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlin.time.Clock
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import keystore.AndroidKeyStore
import net.sylerio.zetr.bus.core.RightsTier
import net.sylerio.zetr.bus.protocol.BinaryData
import net.sylerio.zetr.bus.protocol.C2nClientSession
import net.sylerio.zetr.bus.protocol.C2nEndpoint
import net.sylerio.zetr.rpc.ClientConnectionProfile
import net.sylerio.zetr.rpc.NoOpLocalSecretProtection
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBroadcastPendingResult
import selnero.Group
import selnero.bootstrapAdminParticipants
import selnero.withGovernanceParticipants

/**
 * The background pieces against the node stand-in (C2N over TCP): the app session registers the device for
 * notifications, the 15-minute poll and the foreground service post for messages that wait for the device.
 */
@RunWith(RobolectricTestRunner::class)
class NotificationTest : AppNodeTest() {
    private val app = RuntimeEnvironment.getApplication()
    private val manager = app.getSystemService(NotificationManager::class.java)!!
    /**
     * Shadow of the notification manager; posted notifications are read from it by id.
     */
    private val notifications = shadowOf(manager)

    /**
     * Picks the single TCP C2N profile; building this field also installs the keystore provider,
     * which stop removes.
     */
    private val profile = profiles.single { it.transportProfileId == "tcp-c2n-v1" }.also { AndroidKeyStore.install() }

    /** Another phone: its preferences (session, notification key) are its own. */
    class OtherPhone : FragmentActivity() {
        /**
         * Prefixes every preferences name with "other.", so this activity keeps its own session
         * and notification key while sharing the app process.
         */
        override fun getSharedPreferences(name: String, mode: Int) = super.getSharedPreferences("other.$name", mode)
    }

    @After
    override fun stop() {
        super.stop()
        // the keystore stand-in makes biometric protection look supported to the next tests' UI
        java.security.Security.removeProvider(AndroidKeyStore.name)
    }

    /**
     * Builds a repository over the shared preferences of the given activity, opening sessions with
     * a raw C2N TCP connection checked against the profile's expected node signing key. The
     * repository is appended to repositories, so the first signUp's repository is first in that
     * list. Registration returns once the Authenticated state carries its app session.
     */
    private suspend fun signUp(activity: FragmentActivity, login: String): ManagedMessengerClientAppSession {
        val repository = AuthenticationRepository(
            InMemoryVaultGateway(),
            ClientAuthPlatformServices(
                sessionStore = AndroidSharedPreferencesSessionStore(activity.getSharedPreferences("zetr.auth.session", Context.MODE_PRIVATE)),
                localProtection = NoOpLocalSecretProtection,
                gatewayFactory = object : ClientAuthGatewayFactory {
                    override fun create(connectionProfile: ClientConnectionProfile) =
                        SessionOpeningClientAuthGateway(connectionProfile) { profile, key ->
                            val endpoint = C2nEndpoint(profile.transportProfileId, profile.endpointAddress)
                            C2nClientSession.connect(scope, tcpDriver.connect(endpoint), key, profile.expectedNodeSigningKey)
                        }
                },
                appSessionFactory = AndroidClientAppSessionFactory("android-$login", activity, httpClient, tcpDriver),
            ),
        ).also { repositories += it }
        repository.registerVaultIdentity(login, "zetr", "pass", invite(RightsTier.KNOWN), profile)
        val state = repository.state.first { (it as? AuthState.Authenticated)?.session?.appSession != null }
        return assertIs<AuthState.Authenticated>(state).session.appSession as ManagedMessengerClientAppSession
    }

    /**
     * Retries read every 100 ms until it yields a non-null value; it has no limit of its own and
     * relies on the surrounding timeout.
     */
    private suspend fun <T : Any> eventually(read: suspend () -> T?): T {
        while (true) { read()?.let { return it }; delay(100) }
    }

    /** Runs the poll as the alarm's broadcast would, until it has finished. */
    private fun poll() {
        // A hand-made pending result lets the receiver's asynchronous work be awaited: the
        // shadow's future completes when the receiver finishes it, waited for up to 30 seconds.
        val result = BroadcastReceiver.PendingResult(0, null, null, BroadcastReceiver.PendingResult.TYPE_UNREGISTERED, false, false, null, 0, 0)
        MessagePollReceiver().apply { setPendingResult(result) }.onReceive(app, Intent(app, MessagePollReceiver::class.java))
        Shadow.extract<ShadowBroadcastPendingResult>(result).future.get(30, TimeUnit.SECONDS)
    }

    /**
     * Notification body text from EXTRA_TEXT.
     */
    private val Notification.text get() = extras.getCharSequence(Notification.EXTRA_TEXT).toString()

    @Test
    fun messagesWaitingForTheDeviceArePolledAndPushedAndTheNotificationOpensTheApp() = runBlocking {
        withTimeout(90_000) {
            val phone = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
            val alice = signUp(phone, "alice")
            // registered: the foreground service is started and the 15-minute poll is set
            val started = eventually { shadowOf(app).peekNextStartedService() }
            assertEquals(NotificationService::class.java.name, started.component?.className)
            // Exactly one alarm exists, repeating every 15 × 60,000 = 900,000 ms and aimed at
            // MessagePollReceiver.
            val alarm = shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms.single()
            assertEquals(15 * 60_000L, alarm.intervalMs)
            assertEquals(MessagePollReceiver::class.java.name, shadowOf(alarm.operation).savedIntent.component?.className)

            val bob = signUp(Robolectric.buildActivity(OtherPhone::class.java).setup().get(), "bob")
            val bobId = bob.localDataStore!!.principalId
            // bob is the acting participant and bootstraps both principals as admins, so the group
            // reaches alice.
            val group = Group(name = "pair", icon = BinaryData.fromUtf8("icon")).withGovernanceParticipants(
                bobId, bootstrapAdminParticipants(listOf(bobId, alice.localDataStore!!.principalId), Clock.System.now(), bobId),
            )
            bob.messengerSyncService.upsertGroupToServer(group)
            suspend fun send(text: String) = bob.appendGroupMessage(group.groupId.value, text)!!

            // a message alice's app has received is not polled again
            send("seen")
            // Waits until alice's store holds the message and pauses a second more, then polls: a
            // message already received must not post notification 2.
            eventually { alice.localDataStore.loadMessages(group.groupId).takeIf { it.isNotEmpty() } }
            delay(1_000)
            poll()
            assertNull(notifications.getNotification(2))

            // the app closed (its session still stored): the poll finds the new message
            repositories.first().logout(forgetLocalSession = false)
            send("away")
            poll()
            val polled = notifications.getNotification(2)
            assertEquals("You have new messages", polled.text)
            // tapping it opens MainActivity
            polled.contentIntent.send()
            assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)

            // the service: the waiting message on connect, then a count per pushed event, unless restricted
            manager.cancelAll()
            // On connect the service posts the generic "might have" text for a message that was
            // waiting.
            val service = Robolectric.buildService(NotificationService::class.java).create()
            assertEquals("You might have new messages", eventually { notifications.getNotification(2) }.text)
            manager.cancelAll()
            send("pushed")
            val pushed = eventually { notifications.getNotification(2) }
            // A pushed event posts a count, for example "You have 1 new message(s)", and its
            // intent targets MainActivity.
            assertTrue(Regex("You have \\d+ new message\\(s\\)").matches(pushed.text), pushed.text)
            assertEquals(MainActivity::class.java.name, shadowOf(pushed.contentIntent).savedIntent.component?.className)
            // Under the restricted policy a push posts only the generic text; the finally block
            // restores the full policy and destroys the service so other tests are unaffected.
            NotificationService.policy = AlwaysRestrictedNotificationPolicy
            try {
                manager.cancelAll()
                send("restricted")
                assertEquals("You might have new messages", eventually { notifications.getNotification(2) }.text)
            } finally {
                NotificationService.policy = AlwaysFullNotificationPolicy
                service.destroy()
            }
        }
    }
}
