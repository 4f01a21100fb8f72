/*
 * Drives MainActivity's Compose UI under Robolectric as alice, while bob is a second session on
 * the same node, and checks both what alice's room shows and what bob's local store holds.
 * aliceAndBob must run first in a UI test, because it sets ui and activity, which eventually,
 * group, messages and the share step rely on. createGroup leaves the new room open, so the UI
 * helpers send, shownOnce and menuOf act on that room. bubble builds the matcher they all use to
 * find message bubbles. The last test skips the UI and calls sendGroupMessage directly with a
 * failing append.
 */
package net.sylerio.zetr.zetr

import android.content.Intent
import android.net.Uri
import android.webkit.MimeTypeMap
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.test.v2.runComposeUiTest
import androidx.compose.ui.test.withKeyDown
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import javax.imageio.ImageIO
import kotlin.test.assertEquals
import kotlin.time.Clock
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import selnero.Attachment
import selnero.Contact
import selnero.ContactInvite
import selnero.Group
import selnero.GroupId
import selnero.GroupMessage
import selnero.GroupMessageStatus
import selnero.InvitePayload
import selnero.PullBlockMeta
import selnero.toInviteUrl

/** The room through MainActivity's content against the node stand-in: alice in the app, bob a second app session. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class RoomPaneTest : AppNodeTest() {
    /**
     * Set by aliceAndBob; imagesAndOlderMessages hands it a SEND intent through newIntent.
     */
    private lateinit var activity: ActivityController<MainActivity>
    /**
     * The ComposeUiTest that eventually waits on; lateinit, so eventually fails if aliceAndBob has
     * not run yet in the test.
     */
    private lateinit var ui: ComposeUiTest

    /** Waits, while the app's UI keeps running, until [read] gives what [done] accepts. */
    private fun <T> eventually(read: suspend () -> T, done: (T) -> Boolean): T {
        // value always holds the latest read, so the result is the reading that done accepted;
        // waitUntil throws after 30 s if no reading is accepted.
        var value = runBlocking { read() }
        ui.waitUntil(timeoutMillis = 30_000) { done(runBlocking { read() }.also { value = it }) }
        return value
    }

    /** alice registers through MainActivity's forms; bob signs up on another device. */
    private fun ComposeUiTest.aliceAndBob(): AuthenticatedSession {
        // Set before registering, so any later eventually call has the test to wait on.
        ui = this
        activity = registerThroughUi("alice")
        return bob()
    }

    /** alice makes the group [name] with bob (from his invite URL); the app opens its room. */
    private fun ComposeUiTest.createGroup(name: String, bob: AuthenticatedSession) {
        onNodeWithTag(AuthUiTags.groupsCreateButton).performClick()
        onNodeWithTag(AuthUiTags.newGroupName).performTextInput(name)
        onNodeWithTag(AuthUiTags.newGroupInviteToggle).performClick()
        // The invite is bob's principal id under the display name "bob", encoded as an invite URL.
        onNodeWithTag(AuthUiTags.newGroupInviteField).performTextInput(ContactInvite(InvitePayload(listOf(Contact(bob.principalId, "bob")))).toInviteUrl())
        onNodeWithText("Add").performClick()
        // Create group may not be enabled right after Add, so the test waits for it instead of
        // clicking at once.
        waitFor(hasText("Create group") and isEnabled())
        onNodeWithText("Create group").performClick()
        // The composer field appearing is the sign that the new room has opened.
        waitFor(hasTestTag(AuthUiTags.roomComposerField))
    }

    /**
     * Enter in the composer sends; the first test relies on this for its first message.
     */
    private fun ComposeUiTest.send(text: String) {
        onNodeWithTag(AuthUiTags.roomComposerField).performTextInput(text)
        onNodeWithTag(AuthUiTags.roomComposerField).performKeyInput { pressKey(Key.Enter) }
    }

    /**
     * Starts from any node tagged room_message and adds one substring match per text; bubble("hi
     * bob!", "edited") matches only a bubble that contains both strings, and bubble() with no
     * texts matches any bubble.
     */
    private fun bubble(vararg texts: String) =
        texts.fold(hasTestTag("room_message")) { matcher, text -> matcher and hasText(text, substring = true) }

    /** [text], sent, is shown once the store holds it: the stored message alone, not its optimistic entry too. */
    private fun ComposeUiTest.shownOnce(text: String) {
        // Any of the three status labels means the stored copy is shown; after waitForIdle a
        // leftover optimistic entry would make the count 2 and fail the check.
        waitFor(bubble(text, "Sent") or bubble(text, "Delivered") or bubble(text, "Read"))
        waitForIdle()
        assertEquals(1, onAllNodes(bubble(text)).fetchSemanticsNodes().size, "bubbles of $text")
    }

    /**
     * Long-press opens the message's menu; the item is waited for before it is clicked.
     */
    private fun ComposeUiTest.menuOf(text: String, item: String) {
        onNode(bubble(text)).performTouchInput { longClick() }
        waitFor(hasText(item))
        onNodeWithText(item).performClick()
    }

    /** bob's copy of the group alice made and wrote in. */
    private fun AuthenticatedSession.group(): Group =
        eventually({ localDataStore!!.loadGroups().singleOrNull { it.name == "Trip" || it.name == "Pics" } }) { it != null }!!

    /** bob's copies of the group's messages, once he has [count] of them. */
    private fun AuthenticatedSession.messages(count: Int): List<GroupMessage> = eventually({
        // Drops messages whose updatesMessageId is not MessageId.EMPTY, so an edit stored as its
        // own message is not counted; the wait ends at count or more, so callers that need an
        // exact number call single() or check the list.
        localDataStore!!.loadMessages(group().groupId).filter { it.body.updatesMessageId == selnero.MessageId.EMPTY }
    }) { it.size >= count }

    /**
     * Posts as bob straight through his session, not through the UI; bytes, when given, are
     * uploaded as pull blocks for every member before the message is appended with their meta.
     */
    private fun AuthenticatedSession.send(text: String, attachment: Attachment? = null, bytes: ByteArray? = null) = runBlocking {
        val messenger = appSession as MessengerClientAppSession
        val group = group()
        val meta = bytes?.let { messenger.openPullBlockClient().uploadFileAsPullBlocks(it, group.memberPrincipalIds.map { id -> id.value }, 60_000) }
        // The !! fails the test if the append gives null.
        messenger.appendGroupMessage(group.groupId.value, text, attachment, meta)!!
    }

    @Test
    fun conversationWithEditsDraftsAndReadMarks() = runComposeUiTest {
        val bob = aliceAndBob()
        createGroup("Trip", bob)
        // Enter sends
        send("hi bob")
        // Exactly one original message reaches bob's store, with the typed text.
        assertEquals("hi bob", bob.messages(1).single().body.text)
        shownOnce("hi bob")

        // edit, from the message's menu
        menuOf("hi bob", "Edit")
        // Replaces the composer's whole text with the edited one.
        onNodeWithTag(AuthUiTags.roomComposerField).performTextReplacement("hi bob!")
        onNodeWithTag(AuthUiTags.roomComposerField).performKeyInput { pressKey(Key.Enter) }
        waitFor(bubble("hi bob!", "edited"))
        // The edit reaches bob, and messages(1).single() still holds because the update entry is
        // filtered out.
        eventually({ bob.messages(1).single().body.text }) { it == "hi bob!" }

        // delete, then undo from the snackbar
        // (the snackbar's time runs on the test clock, which then moves a millisecond at a time)
        val trip = bob.group().groupId
        onNode(bubble("hi bob!")).performTouchInput { longClick() }
        waitFor(hasText("Delete"))
        // With auto-advance off, the snackbar's timeout cannot run out while the test waits on
        // bob's store.
        mainClock.autoAdvance = false
        onNodeWithText("Delete").performClick()
        // At most 3000 steps, each 10 ms of real time and 1 ms of test time, so up to 3 s of test
        // clock; once Undo shows, the remaining steps do nothing.
        repeat(3_000) { if (onAllNodes(hasText("Undo")).fetchSemanticsNodes().isEmpty()) { Thread.sleep(10); mainClock.advanceTimeBy(1) } }
        // Waits until no message of the group in bob's store is left undeleted.
        runBlocking { withTimeout(30_000) { while (bob.localDataStore!!.loadMessages(trip).any { !it.isDeleted }) delay(50) } }
        onNodeWithText("Message deleted").assertExists()
        mainClock.advanceTimeBy(500) // the snackbar has come in whole
        onNodeWithText("Undo").performClick()
        // One frame lets the Undo click take effect before the clock runs freely again.
        mainClock.advanceTimeByFrame()
        mainClock.autoAdvance = true
        waitFor(bubble("hi bob!"))
        // The undo reaches bob: the same message, with its text, is no longer deleted.
        eventually({ bob.messages(1).single() }) { it.body.text == "hi bob!" && !it.isDeleted }

        // Ctrl+Enter starts a new line; Shift+Ctrl+Enter opens the full composer, where Ctrl+Enter sends
        onNodeWithTag(AuthUiTags.roomComposerField).performTextInput("line1")
        // Ctrl+Enter adds a line break without sending, so the next send gives "line1\nline2".
        onNodeWithTag(AuthUiTags.roomComposerField).performKeyInput { withKeyDown(Key.CtrlLeft) { pressKey(Key.Enter) } }
        send("line2")
        onNodeWithTag(AuthUiTags.roomComposerField).performKeyInput { withKeyDown(Key.ShiftLeft) { withKeyDown(Key.CtrlLeft) { pressKey(Key.Enter) } } }
        waitFor(hasTestTag("room_full_compose_field"))
        onNodeWithTag("room_full_compose_field").performTextInput("from the dialog")
        onNodeWithTag("room_full_compose_field").performKeyInput { withKeyDown(Key.CtrlLeft) { pressKey(Key.Enter) } }
        // Three originals in order; the edit and the undo added none.
        assertEquals(listOf("hi bob!", "line1\nline2", "from the dialog"), bob.messages(3).map { it.body.text })

        // a draft stays with its group (typed once the send has cleared it); bob writes while alice is in
        // another group: the separator and the read mark
        val settle = { repeat(20) { Thread.sleep(100); waitForIdle() } }
        settle()
        onNodeWithTag(AuthUiTags.roomComposerField).performTextInput("not yet")
        mainClock.advanceTimeBy(1_000)
        settle()
        // Creating "Other" opens its room, so alice is away from Trip while bob writes.
        createGroup("Other", bob)
        bob.send("one")
        bob.send("two")
        // Trip's list item shows 2 for bob's two unread messages.
        waitFor(hasTestTag("group_item_Trip") and hasText("2"))
        onNodeWithTag("group_item_Trip").performClick()
        waitFor(hasText("2 unread messages"))
        waitFor(hasText("not yet"))
        // bob's five messages are the three above, then "one" and "two"; those last two become
        // READ once alice opens Trip.
        eventually({ bob.messages(5).takeLast(2).map { it.status } }) { it == listOf(GroupMessageStatus.READ, GroupMessageStatus.READ) }

        onNodeWithTag("group_item_Other").performClick()
        bob.send("three")
        // Only "three" arrived after alice last read Trip, so the count is now 1 and the separator
        // uses the singular.
        waitFor(hasTestTag("group_item_Trip") and hasText("1"))
        onNodeWithTag("group_item_Trip").performClick()
        waitFor(hasText("1 unread message"))
    }

    /**
     * A 4×3 RGB image encoded as PNG; the decode check at the end expects these sizes.
     */
    private fun png(): ByteArray = ByteArrayOutputStream().also {
        ImageIO.write(BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB), "png", it)
    }.toByteArray()

    @Test
    fun imagesAndOlderMessages() = runComposeUiTest {
        val bob = aliceAndBob()
        createGroup("Pics", bob)
        send("start")
        // Waits until bob holds "start", so it is stored before his messages and stays the oldest.
        bob.messages(1)
        // bob's image is fetched, decrypted and decoded in alice's room
        repeat(30) { bob.send("m$it") }
        // An image with empty text; its bytes are uploaded as pull blocks, so alice must fetch and
        // decode them.
        bob.send("", Attachment("image/png"), png())
        waitFor(bubble("m29"))
        onNodeWithTag(AuthUiTags.roomTimeline).performScrollToNode(bubble("m29"))
        // unmerged = true finds the image node inside the bubble's merged semantics; the longer
        // timeout covers fetch, decryption and decoding.
        waitFor(hasTestTag("room_image"), 60_000, unmerged = true)

        // older messages load at the top
        onNodeWithTag(AuthUiTags.roomTimeline).performScrollToIndex(0)
        onNodeWithTag(AuthUiTags.roomTimeline).performScrollToNode(bubble("start"))

        // an image shared to the app goes to bob, who decodes it
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("png", "image/png")
        val shared = File.createTempFile("shared", ".png").apply { writeBytes(png()); deleteOnExit() }
        // Delivers a SEND with the file's URI to the running activity, as a share from another app
        // would.
        activity.newIntent(Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, Uri.fromFile(shared)))
        waitFor(hasTestTag("room_pending_attachment"))
        onNodeWithTag(AuthUiTags.roomComposerField).performTextInput("our flag")
        onNodeWithTag(AuthUiTags.roomSendButton).performClick()
        shownOnce("our flag")
        // messages(1) returns every original, so this keeps the ones with attachments not sent by
        // bob: alice's share, which must be the only one.
        val received = eventually({ bob.messages(1).filter { it.body.attachments.isNotEmpty() && it.senderPrincipalId != bob.principalId } }) { it.isNotEmpty() }.single()
        assertEquals("image/png", received.body.attachments.single().mimeType)
        val image = runBlocking {
            // bob fetches the blocks with his own pull-block client and decodes them; the 4×3
            // check shows the image survived the round trip.
            loadRoomImageBytes(received.body.pullBlockMeta()!!, (bob.appSession as MessengerClientAppSession).openPullBlockClient())
                ?.let { decodeRoomImage(it, received.body.attachments.single()) }
        }
        assertEquals(4 to 3, image!!.width to image.height)
    }

    /** A send that fails keeps its text, with why it failed beside it. */
    @Test
    fun failedSendKeepsItsText() {
        val session = bob()
        // A made-up group summary; no real group is needed because append is replaced.
        val group = GroupSummary(GroupId.random(), "Trip", "T", "", Clock.System.now(), isLastMessageMine = false)
        // Puts one optimistic entry in the pending list under the same id, runs the send, and
        // returns the summary left in that list.
        fun failed(append: suspend (GroupId, String, Attachment?, PullBlockMeta?) -> RoomMessageSummary?): RoomMessageSummary = runBlocking {
            val id = selnero.MessageId.random()
            val pending = mutableStateListOf(PendingRoomMessage(id, RoomMessageSummary(id, "hi bob", Clock.System.now(), true)))
            sendGroupMessage(append, group, "hi bob", pending, id, true, scope, mutableStateOf(""), mutableStateOf(true), session)
            pending.single().summary
        }
        // A null from append gives the generic reason; a thrown error gives its own message.
        // Either way the text stays.
        assertEquals("hi bob" to "Message could not be sent.", failed { _, _, _, _ -> null }.let { it.text to it.failureReason })
        assertEquals("hi bob" to "offline", failed { _, _, _, _ -> error("offline") }.let { it.text to it.failureReason })
    }
}
