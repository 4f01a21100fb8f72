package net.sylerio.zetr.zetr

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.ViewGroup
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runComposeUiTest
import androidx.fragment.app.FragmentActivity
import com.sun.net.httpserver.HttpServer
import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.websocket.WebSockets
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import kotlin.test.assertEquals
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import net.sylerio.zetr.bus.core.RightsTier
import net.sylerio.zetr.bus.protocol.C2nTcpConnectionDriver
import net.sylerio.zetr.bus.protocol.VaultKdfProfiles
import net.sylerio.zetr.bus.protocol.VaultPolicyConfig
import net.sylerio.zetr.rpc.AdminAccessInviteUsage
import net.sylerio.zetr.rpc.NoOpLocalSecretProtection
import node.NodeServer
import node.profileList
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import selnero.Contact
import selnero.ContactInvite
import selnero.Group
import selnero.InvitePayload
import selnero.parseInviteUrl
import selnero.toInviteUrl

/** The home screen through MainActivity's content against the node stand-in; the peer is a second app session. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class HomeScreenTest {
    private val fastKdf = VaultKdfProfiles().testOnly
    private val node = NodeServer(
        host = InetAddress.getLoopbackAddress().hostAddress,
        vaultPolicy = VaultPolicyConfig(kdfProfiles = VaultKdfProfiles(medium = fastKdf, paranoid = fastKdf)),
    )
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val httpClient = HttpClient(CIO) { install(WebSockets) }
    private val tcpDriver = C2nTcpConnectionDriver()
    private var peer: AuthenticationRepository? = null

    private val profile = runBlocking {
        val file = File.createTempFile("node-profiles", ".json").apply { deleteOnExit() }
        file.writeText(Json.encodeToString(JsonArray.serializer(), profileList(node, node.start())))
        System.setProperty(NODE_PROFILES_PROPERTY, file.path)
        DEPLOYED_NETWORK_NODE_PROFILES.first().connectionProfile
    }

    @After
    fun stop() = runBlocking {
        peer?.logout(forgetLocalSession = false)
        scope.cancel()
        tcpDriver.close()
        httpClient.close()
        node.stop()
    }

    private fun invite(tier: RightsTier) = runBlocking {
        node.services.admin.createInvite(node.nodePrincipalId, tier, Long.MAX_VALUE / 2, null, AdminAccessInviteUsage.ONE_TIME).code
    }

    /** Starts MainActivity from an invite URL and registers [login] through its forms; the home screen shows. */
    private fun ComposeUiTest.registerThroughUi(login: String) {
        val inviteUrl = ContactInvite(InvitePayload(emptyList()), invite(RightsTier.AUTHORITY)).toInviteUrl()
        val activity = Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse(inviteUrl))).setup().get()
        val view = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ComposeView
        setContent { view.content() }
        waitUntil(timeoutMillis = 30_000) { onAllNodes(hasTestTag(AuthUiTags.authScreen)).fetchSemanticsNodes().isNotEmpty() }
        onNodeWithTag(AuthUiTags.registerLogin).performTextInput(login)
        waitFor(hasText("This login is available."))
        onNodeWithTag(AuthUiTags.registerPassword).performTextInput("correct horse")
        onNodeWithTag(AuthUiTags.registerPasswordRepeat).performTextInput("correct horse")
        onNodeWithTag(AuthUiTags.registerButton).performClick()
        waitFor(hasTestTag(AuthUiTags.homeConnection) and hasText("Connected"))
    }

    private fun ComposeUiTest.waitFor(matcher: SemanticsMatcher, timeoutMillis: Long = 30_000) =
        waitUntil(timeoutMillis = timeoutMillis) { onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }

    private fun ComposeUiTest.menu(item: String) {
        onNodeWithTag(AuthUiTags.homeMenuButton).performClick()
        onNodeWithText(item).performClick()
    }

    private fun ComposeUiTest.groupItems(): List<String> =
        onAllNodes(SemanticsMatcher("group item") { it.config.getOrElseNullable(SemanticsProperties.TestTag) { null }?.startsWith("group_item_") == true })
            .fetchSemanticsNodes().map { it.config[SemanticsProperties.TestTag].removePrefix("group_item_") }

    /** The peer: bob, signed up with the app's Android services. */
    private fun bob(): AuthenticatedSession = runBlocking {
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val repository = AuthenticationRepository(
            InMemoryVaultGateway(),
            ClientAuthPlatformServices(
                sessionStore = InMemoryClientAuthSessionStore(),
                localProtection = NoOpLocalSecretProtection,
                gatewayFactory = object : ClientAuthGatewayFactory {
                    override fun create(connectionProfile: net.sylerio.zetr.rpc.ClientConnectionProfile) =
                        SessionOpeningClientAuthGateway(connectionProfile) { p, key -> openAndroidC2nSession(httpClient, tcpDriver, p, key, scope) }
                },
                appSessionFactory = AndroidClientAppSessionFactory("peer", activity, httpClient, tcpDriver),
            ),
        ).also { peer = it }
        repository.registerVaultIdentity("bob", "zetr", "pass", invite(RightsTier.KNOWN), profile)
        repository.state.first { (it as? AuthState.Authenticated)?.session?.appSession != null }
            .let { (it as AuthState.Authenticated).session }
    }

    @Test
    fun groupsInvitesAndDeletes() = runComposeUiTest {
        registerThroughUi("alice")
        val bob = bob()
        // alice's contact invite, copied to the clipboard: bob starts a group with her and writes first
        menu("Create invite")
        onNodeWithTag("create_invite_button").performClick()
        waitFor(hasText("Invite URL copied to clipboard"))
        val clipboard = RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val alice = parseInviteUrl(clipboard.primaryClip!!.getItemAt(0).text.toString())!!.payload.contacts.single()
        assertEquals("alice", alice.nick)

        // alice makes a group with bob, resolved from his invite URL
        onNodeWithTag(AuthUiTags.groupsCreateButton).performClick()
        onNodeWithTag(AuthUiTags.newGroupName).performTextInput("Lunch")
        onNodeWithTag(AuthUiTags.newGroupInviteToggle).performClick()
        onNodeWithTag(AuthUiTags.newGroupInviteField).performTextInput(ContactInvite(InvitePayload(listOf(Contact(bob.principalId, "bob")))).toInviteUrl())
        onNodeWithText("Add").performClick()
        waitFor(hasText("Members: bob"))
        waitFor(hasText("Create group") and isEnabled())
        onNodeWithText("Create group").performClick()
        waitFor(hasTestTag("group_item_Lunch"))

        runBlocking {
            val group = Group(name = "Trip", memberPrincipalIds = listOf(bob.principalId, alice.principalId))
            val messenger = bob.appSession as MessengerClientAppSession
            messenger.upsertGroup(group)
            messenger.appendGroupMessage(group.groupId.value, "hello")
        }
        // the latest activity first, with its unread count
        waitFor(hasTestTag("group_item_Trip") and hasText("1"))
        assertEquals(listOf("Trip", "Lunch"), groupItems())

        onNodeWithTag(AuthUiTags.groupsSearchButton).performClick()
        onNodeWithTag(AuthUiTags.groupsSearchField).performTextInput("lun")
        waitForIdle()
        assertEquals(listOf("Lunch"), groupItems())

        onNodeWithTag("group_item_Lunch").performClick()
        onNodeWithTag("home_delete_group_button").performClick()
        waitUntil(timeoutMillis = 10_000) { groupItems().isEmpty() }
        onNodeWithTag(AuthUiTags.groupsSearchButton).performClick()
        waitUntil(timeoutMillis = 10_000) { groupItems() == listOf("Trip") }

        menu("Delete all chats")
        waitUntil(timeoutMillis = 10_000) { groupItems().isEmpty() }
    }

    @Test
    fun infoRedeemIncidentAndUpdate() {
        // version.json and the apk from a local file server, named by the update URL setting
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        val base = "http://${server.address.address.hostAddress}:${server.address.port}"
        server.createContext("/") { exchange ->
            val body = if (exchange.requestURI.path == "/version.json") {
                """{"android":{"versionCode":1000,"versionName":"9.9","apkUrl":"$base/zetr.apk"}}""".toByteArray()
            } else "apk".toByteArray()
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
        System.setProperty(UPDATE_URL_PROPERTY, "$base/version.json")
        try {
            runComposeUiTest {
                registerThroughUi("alice")
                menu("Info")
                waitFor(hasTestTag("info_access_tier") and hasText("Access tier: authority"))
                waitFor(hasTestTag("info_storage_usage"))

                menu("Redeem invite")
                onNodeWithTag(AuthUiTags.inviteCode).performTextInput(invite(RightsTier.AUTHORITY))
                onNodeWithTag("redeem_invite_button").performClick()
                waitFor(hasText("Invite redeemed."))
                onNodeWithText("OK").performClick()

                menu("Report incident")
                onNodeWithText("Send report").performClick()
                waitFor(hasTestTag("incident_id"))
                onNodeWithText("Copy ID").performClick()
                waitFor(hasText("Incident ID copied"))

                waitFor(hasText("Version 9.9 is available."))
                onNodeWithText("Install").performClick()
                val started = shadowOf(RuntimeEnvironment.getApplication())
                waitUntil(timeoutMillis = 10_000) { started.peekNextStartedActivity() != null }
                assertEquals("application/vnd.android.package-archive", started.nextStartedActivity.type)
            }
        } finally {
            System.clearProperty(UPDATE_URL_PROPERTY)
            server.stop(0)
        }
    }
}
