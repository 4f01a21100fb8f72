/*
 * Base class for Robolectric Compose UI tests. It starts a NodeServer on loopback whose medium and
 * paranoid KDF profiles are the fast test-only one, writes the node's profile list to a temporary
 * JSON file, and points NODE_PROFILES_PROPERTY at that file. It then reads
 * DEPLOYED_NETWORK_NODE_PROFILES. Helpers create invites directly on the node, wait for semantics
 * nodes, register a user through MainActivity's forms, and sign up a peer named bob on another
 * device. The shared scope, HTTP client, TCP driver and bob's repositories are shut down in
 * stop().
 */
package net.sylerio.zetr.zetr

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
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.fragment.app.FragmentActivity
import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.websocket.WebSockets
import java.io.File
import java.net.InetAddress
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
import net.sylerio.zetr.rpc.ClientConnectionProfile
import net.sylerio.zetr.rpc.NoOpLocalSecretProtection
import node.NodeServer
import node.profileList
import org.junit.After
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import selnero.ContactInvite
import selnero.InvitePayload
import selnero.toInviteUrl

/**
 * The node stand-in that the app's profile list (NODE_PROFILES_PROPERTY) points at, with the small KDF
 * parameters for every profile (the app still picks its own), and the clients of the tests' other
 * devices; all of it stopped after each test.
 */
@OptIn(ExperimentalTestApi::class)
abstract class AppNodeTest {
    private val fastKdf = VaultKdfProfiles().testOnly
    /**
     * The fast profile replaces medium and paranoid.
     */
    protected val node = NodeServer(
        host = InetAddress.getLoopbackAddress().hostAddress,
        vaultPolicy = VaultPolicyConfig(kdfProfiles = VaultKdfProfiles(medium = fastKdf, paranoid = fastKdf)),
    )
    protected val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * The CIO engine with WebSockets is shared with openAndroidC2nSession and
     * AndroidClientAppSessionFactory.
     */
    protected val httpClient = HttpClient(CIO) { install(WebSockets) }
    protected val tcpDriver = C2nTcpConnectionDriver()
    /** Other devices' repositories, signed out after the test. */
    protected val repositories = mutableListOf<AuthenticationRepository>()

    /**
     * Starts the node, writes its profiles, and sets the property before
     * DEPLOYED_NETWORK_NODE_PROFILES is read at the end of this block.
     */
    protected val profiles: List<ClientConnectionProfile> = runBlocking {
        // deleteOnExit keeps the file for the whole JVM run, so the property's path stays valid.
        val file = File.createTempFile("node-profiles", ".json").apply { deleteOnExit() }
        file.writeText(Json.encodeToString(JsonArray.serializer(), profileList(node, node.start())))
        System.setProperty(NODE_PROFILES_PROPERTY, file.path)
        DEPLOYED_NETWORK_NODE_PROFILES.map { it.connectionProfile }
    }

    @After
    open fun stop() = runBlocking {
        // Repositories log out first, while the scope and clients their sessions use are still
        // open.
        repositories.forEach { it.logout(forgetLocalSession = false) }
        scope.cancel()
        tcpDriver.close()
        httpClient.close()
        node.stop()
    }

    protected fun invite(tier: RightsTier) = runBlocking {
        node.services.admin.createInvite(node.nodePrincipalId, tier, Long.MAX_VALUE / 2, null, AdminAccessInviteUsage.ONE_TIME).code
    }

    /**
     * On timeout, prints the text of every node that has text, then rethrows, so a failure shows
     * what the screen held.
     */
    protected fun ComposeUiTest.waitFor(matcher: SemanticsMatcher, timeoutMillis: Long = 30_000, unmerged: Boolean = false) = try {
        waitUntil(timeoutMillis = timeoutMillis) { onAllNodes(matcher, unmerged).fetchSemanticsNodes().isNotEmpty() }
    } catch (e: Throwable) {
        println("TEXTS " + onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text)).fetchSemanticsNodes().map { it.config[SemanticsProperties.Text] })
        throw e
    }

    /**
     * Starts MainActivity from an invite URL and registers [login] through its forms, [whileRegistering] running
     * once the button is pressed; the home screen shows.
     */
    protected fun ComposeUiTest.registerThroughUi(login: String, whileRegistering: () -> Unit = {}): ActivityController<MainActivity> {
        // The invite grants AUTHORITY and carries an empty contact list, wrapped as a URL.
        val inviteUrl = ContactInvite(InvitePayload(emptyList()), invite(RightsTier.AUTHORITY)).toInviteUrl()
        // The invite URL arrives as an ACTION_VIEW intent, and setup() drives the activity through
        // its start.
        val activity = Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse(inviteUrl))).setup()
        // Takes the ComposeView the activity set as its content and runs its content under the
        // test's rule, so the test drives the activity's own UI.
        val view = activity.get().findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ComposeView
        setContent { view.content() }
        waitFor(hasTestTag(AuthUiTags.authScreen))
        onNodeWithTag(AuthUiTags.registerLogin).performTextInput(login)
        // the check of the login moves the form; the button is pressed once it has settled
        waitFor(hasText("This login is available."))
        onNodeWithTag(AuthUiTags.registerPassword).performTextInput("correct horse")
        onNodeWithTag(AuthUiTags.registerPasswordRepeat).performTextInput("correct horse")
        onNodeWithTag(AuthUiTags.registerButton).performClick()
        whileRegistering()
        // Registration has finished once the home connection element shows "Connected".
        waitFor(hasTestTag(AuthUiTags.homeConnection) and hasText("Connected"))
        return activity
    }

    /** The peer: bob, signed up on another device with the app's Android services. */
    protected fun bob(): AuthenticatedSession = runBlocking {
        val repository = AuthenticationRepository(
            InMemoryVaultGateway(),
            ClientAuthPlatformServices(
                sessionStore = InMemoryClientAuthSessionStore(),
                localProtection = NoOpLocalSecretProtection,
                gatewayFactory = object : ClientAuthGatewayFactory {
                    // Every profile gets a gateway that opens an Android C2n session with the
                    // test's HTTP client, TCP driver and scope.
                    override fun create(connectionProfile: ClientConnectionProfile) =
                        SessionOpeningClientAuthGateway(connectionProfile) { p, key -> openAndroidC2nSession(httpClient, tcpDriver, p, key, scope) }
                },
                appSessionFactory = AndroidClientAppSessionFactory(
                    "peer", Robolectric.buildActivity(FragmentActivity::class.java).setup().get(), httpClient, tcpDriver,
                ),
            ),
        ).also { repositories += it }
        // Registers with a KNOWN invite on the first profile, then waits for an Authenticated
        // state with an app session and returns that session.
        repository.registerVaultIdentity("bob", "zetr", "pass", invite(RightsTier.KNOWN), profiles.first())
        (repository.state.first { (it as? AuthState.Authenticated)?.session?.appSession != null } as AuthState.Authenticated).session
    }
}
