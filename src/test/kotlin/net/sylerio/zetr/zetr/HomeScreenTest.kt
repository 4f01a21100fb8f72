package net.sylerio.zetr.zetr

import android.content.ClipboardManager
import android.content.Context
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
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import kotlin.test.assertEquals
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import net.sylerio.zetr.bus.core.RightsTier
import org.junit.Test
import org.junit.runner.RunWith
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
class HomeScreenTest : AppNodeTest() {
    private fun ComposeUiTest.menu(item: String) {
        // Opens the home menu, then picks the menu entry by its visible text.
        onNodeWithTag(AuthUiTags.homeMenuButton).performClick()
        onNodeWithText(item).performClick()
    }

    /**
     * Reads group names in semantics tree order from tags starting with "group_item_"; nodes
     * without a test tag yield null and are skipped. For a tag "group_item_Lunch" the result holds
     * "Lunch".
     */
    private fun ComposeUiTest.groupItems(): List<String> =
        onAllNodes(SemanticsMatcher("group item") { it.config.getOrElseNullable(SemanticsProperties.TestTag) { null }?.startsWith("group_item_") == true })
            .fetchSemanticsNodes().map { it.config[SemanticsProperties.TestTag].removePrefix("group_item_") }

    @Test
    fun groupsInvitesAndDeletes() = runComposeUiTest {
        registerThroughUi("alice")
        val bob = bob()
        // alice's contact invite, copied to the clipboard: bob starts a group with her and writes first
        menu("Create invite")
        onNodeWithTag("create_invite_button").performClick()
        waitFor(hasText("Invite URL copied to clipboard"))
        val clipboard = RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // The copied URL parses to an invite with exactly one contact, alice's own, so bob can be
        // given her principal id.
        val alice = parseInviteUrl(clipboard.primaryClip!!.getItemAt(0).text.toString())!!.payload.contacts.single()
        assertEquals("alice", alice.nick)

        // alice makes a group with bob, resolved from his invite URL
        onNodeWithTag(AuthUiTags.groupsCreateButton).performClick()
        onNodeWithTag(AuthUiTags.newGroupName).performTextInput("Lunch")
        // The toggle reveals the invite field; bob's URL carries only his principal id and nick,
        // and Add resolves it into the member list.
        onNodeWithTag(AuthUiTags.newGroupInviteToggle).performClick()
        onNodeWithTag(AuthUiTags.newGroupInviteField).performTextInput(ContactInvite(InvitePayload(listOf(Contact(bob.principalId, "bob")))).toInviteUrl())
        onNodeWithText("Add").performClick()
        waitFor(hasText("Members: bob"))
        // Create stays disabled until the form has settled, so the test waits for it to become
        // enabled before clicking.
        waitFor(hasText("Create group") and isEnabled())
        onNodeWithText("Create group").performClick()
        waitFor(hasTestTag("group_item_Lunch"))

        runBlocking {
            val group = Group(name = "Trip", memberPrincipalIds = listOf(bob.principalId, alice.principalId))
            // bob writes through his app session directly; alice's principal is a member, so the
            // group and message reach her screen.
            val messenger = bob.appSession as MessengerClientAppSession
            messenger.upsertGroup(group)
            messenger.appendGroupMessage(group.groupId.value, "hello")
        }
        // the latest activity first, with its unread count
        waitFor(hasTestTag("group_item_Trip") and hasText("1"))
        // Trip has the newest message, so it sorts ahead of Lunch even though Lunch was created
        // first.
        assertEquals(listOf("Trip", "Lunch"), groupItems())

        onNodeWithTag(AuthUiTags.groupsSearchButton).performClick()
        // The lowercase query "lun" still matches "Lunch", and Trip is filtered out.
        onNodeWithTag(AuthUiTags.groupsSearchField).performTextInput("lun")
        waitForIdle()
        assertEquals(listOf("Lunch"), groupItems())

        onNodeWithTag("group_item_Lunch").performClick()
        onNodeWithTag("home_delete_group_button").performClick()
        // Deleting Lunch while the search is active empties the filtered list; pressing the search
        // button again closes it and brings back Trip.
        waitUntil(timeoutMillis = 10_000) { groupItems().isEmpty() }
        onNodeWithTag(AuthUiTags.groupsSearchButton).performClick()
        waitUntil(timeoutMillis = 10_000) { groupItems() == listOf("Trip") }

        // Deleting all chats removes the remaining group.
        menu("Delete all chats")
        waitUntil(timeoutMillis = 10_000) { groupItems().isEmpty() }
    }

    @Test
    fun infoRedeemIncidentAndUpdate() {
        // version.json and the apk from a local file server, named by the update URL setting
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        // Port 0 lets the system pick a free port; base is built from the bound address so the
        // URLs inside version.json point back at this server.
        val base = "http://${server.address.address.hostAddress}:${server.address.port}"
        // Any path other than /version.json answers the bytes "apk", which stands in for the
        // package download named by apkUrl.
        server.createContext("/") { exchange ->
            val body = if (exchange.requestURI.path == "/version.json") {
                """{"android":{"versionCode":1000,"versionName":"9.9","apkUrl":"$base/zetr.apk"}}""".toByteArray()
            } else "apk".toByteArray()
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
        // The app reads its update URL from this property; it is cleared in the finally block so
        // later tests do not inherit it.
        System.setProperty(UPDATE_URL_PROPERTY, "$base/version.json")
        try {
            runComposeUiTest {
                registerThroughUi("alice")
                menu("Info")
                // The expected access tier is authority for this registration.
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

                // The offer comes from version.json, whose versionCode 1000 is taken as newer than
                // the running app.
                waitFor(hasText("Version 9.9 is available."))
                onNodeWithText("Install").performClick()
                val started = shadowOf(RuntimeEnvironment.getApplication())
                waitUntil(timeoutMillis = 10_000) { started.peekNextStartedActivity() != null }
                // Install must start an activity for the downloaded file with the APK MIME type.
                assertEquals("application/vnd.android.package-archive", started.nextStartedActivity.type)
            }
        } finally {
            System.clearProperty(UPDATE_URL_PROPERTY)
            server.stop(0)
        }
    }
}
