/*
 * Exercises the messenger repositories and transaction helpers on a PersonalSelfStore whose
 * self-store commands go over RPC to an InMemorySelfStore. Each test builds repositories over a
 * store from open(): MessagesRepository for paged message lists, GroupOutboxRepository for pending
 * deliveries, plus drafts, contacts and groups. A new open() reads back what the in-memory service
 * already holds. The tests cover ordering, deduplication, forward-only status changes, page
 * repair, retry bookkeeping, edits and the persistence of drafts, contacts and invites.
 */
package net.sylerio.zetr.rpc

import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlin.time.Clock
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.builtins.serializer
import net.sylerio.crypto2.SigningSecretKey
import net.sylerio.zetr.bus.protocol.BinaryData
import net.sylerio.zetr.bus.protocol.PrincipalId
import net.sylerio.zetr.bus.protocol.SelfStorePorts
import org.junit.Test
import selnero.Contact
import selnero.Group
import selnero.GroupId
import selnero.GroupMessage
import selnero.GroupMessageStatus
import selnero.GroupMessageStatus.DELIVERED
import selnero.GroupMessageStatus.FAILED
import selnero.GroupMessageStatus.QUEUED
import selnero.GroupMessageStatus.READ
import selnero.GroupMessageStatus.RECEIVED
import selnero.GroupMessageStatus.SENT
import selnero.MessageAck
import selnero.MessageBody
import selnero.MessageId
import selnero.PendingInvite

/** The messenger repositories and transactions over a PersonalSelfStore served from memory through the node stand-in. */
class MessengerRepositoriesTest : NodeRpcTestBase() {
    /**
     * The served InMemorySelfStore refuses heads whose owner differs from the caller, so stores
     * must use a session signed by key.
     */
    private val service = runBlocking { serve(SelfStorePorts.SELF_STORE_RPC, InMemorySelfStore().localInterface) }
    private val key = SigningSecretKey.new()
    /**
     * The principal is the verifying key of key, which matches the session opened with that same
     * key.
     */
    private val me = PrincipalId(BinaryData.of(key.verifyingKey.keyBytes))
    private val session = runBlocking { session(key) }
    private val vaultId = BinaryData.random(16)
    private val peer = PrincipalId(BinaryData.random(32))
    private val other = PrincipalId(BinaryData.random(32))
    private val group = Group(memberPrincipalIds = listOf(me, peer, other))

    /**
     * Every call gives a new PersonalSelfStore over the same session and service, which is how the
     * tests reopen persisted state.
     */
    private fun open() = PersonalSelfStore(session, me, key, vaultId, service)

    /**
     * Outgoing messages default to QUEUED, from me.
     */
    private fun message(text: String, status: GroupMessageStatus = QUEUED, sender: PrincipalId = me) =
        GroupMessage(group.groupId, sender, MessageBody(text), status)

    @Test
    fun appendOutgoingStoresInOrderAndQueuesNewMessagesForTheirRecipients() = test {
        val store = open()
        val messages = MessagesRepository(store)
        // a damaged outbox reads as empty, and the next enqueue starts it anew
        store.save("selnero", "group_outbox", "damaged", String.serializer())
        assertFalse(hasQueuedOutbox(store))
        val first = message("first")
        val local = message("local only")
        // The repeated peer is queued once: the entry holds peer then other, on page 0.
        appendOutgoingMessageStore(store, first, listOf(peer, peer, other))
        // A message with no recipients is stored but gets no outbox entry.
        appendOutgoingMessageStore(store, local, emptyList())
        // The same messageId is not appended again, so the stored copy stays QUEUED and the outbox
        // keeps its recipients.
        appendOutgoingMessageStore(store, first.copy(status = SENT), listOf(peer))
        assertEquals(listOf(first, local), messages.loadAll(group.groupId))
        val queued = GroupOutboxRepository(store).loadQueued().single()
        assertEquals(Triple(first, listOf(peer, other), 0L), Triple(queued.message, queued.pendingRecipientIds, queued.messagePageIndex))
        // an inbound duplicate is not appended, but its group is still upserted
        val renamed = group.copy(name = "renamed")
        // The duplicate returns false, yet the renamed group is still written in the same
        // transaction.
        assertFalse(store.transaction { appendInboundMessage(this, messages, first, GroupsRepository(store), renamed) })
        assertEquals(renamed, store.findOutgoingGroup(group.groupId.value))
    }

    @Test
    fun sendAndAckMoveAMessageForwardOnly() = test {
        val store = open()
        val messages = MessagesRepository(store)
        val outbox = GroupOutboxRepository(store)
        val sent = message("sent")
        val read = message("read", READ)
        appendOutgoingMessageStore(store, sent, listOf(peer, other))
        appendOutgoingMessageStore(store, read, emptyList())
        // the entry leaves the outbox with its last recipient
        assertTrue(outbox.markRecipientSent(sent.messageId, peer))
        assertEquals(listOf(other), outbox.loadQueued().single().pendingRecipientIds)
        assertTrue(outbox.markRecipientSent(sent.messageId, other))
        assertFalse(hasQueuedOutbox(store))
        val acks = listOf(sent, sent, read).map { it.messageId } + MessageId.random()
        // The first ack lifts sent to DELIVERED; its repeat, the ack for the already READ message
        // and the unknown id all return false.
        assertEquals(listOf(true, false, false, false), acks.map { messages.applyAck(group.groupId, MessageAck(it)) })
        assertEquals(listOf(DELIVERED, READ), messages.loadAll(group.groupId).map { it.status })
    }

    @Test
    fun aRepairRestoresALostPageIndexSoAllPagesLoadInOrder() = test {
        val store = open()
        val messages = MessagesRepository(store)
        val all = (0..64).map { message("m$it") }
        val pages = store.transaction { all.map { messages.appendAndLocate(this, it)!!.pageIndex } }
        // 65 messages: pages hold 64 here, so the first 64 land on page 0 and the last on page 1.
        assertEquals(List(64) { 0L } + 1L, pages)
        // an interrupted write lost the meta: only the first page is seen until the group is repaired
        store.delete("selnero.messages", "meta.${group.groupId.toHex()}")
        assertEquals(all.take(64), messages.loadAll(group.groupId))
        store.transaction { messages.repairGroup(this, group.groupId) }
        assertEquals(all, messages.loadAll(group.groupId))
        // get also finds a message on page 1 once the meta is restored.
        assertEquals(all.last(), messages.get(group.groupId, all.last().messageId))
    }

    @Test
    fun aFailedSendCountsAttemptsAndARetryRequeuesKeepingTheCountAndOrder() = test {
        val store = open()
        val outbox = GroupOutboxRepository(store)
        val first = message("first")
        val second = message("second")
        appendOutgoingMessageStore(store, first, listOf(peer))
        appendOutgoingMessageStore(store, second, listOf(peer))
        // updateFailure marks the entry FAILED, counts one attempt and keeps the reason.
        store.transaction { outbox.updateFailure(this, first.messageId, "offline") }
        val failed = outbox.loadQueued().first()
        assertEquals(Triple(FAILED, 1, "offline"), Triple(failed.message.status, failed.retryCount, failed.lastFailureReason))
        // prepareRetry requeues the entry; a message that was never queued returns false.
        assertTrue(store.transaction { outbox.prepareRetry(this, failed.message) })
        assertFalse(store.transaction { outbox.prepareRetry(this, message("never queued")) })
        val retried = outbox.loadQueued()
        // The retried entry keeps its place and its count of 1, its reason is cleared, and its
        // message is back to QUEUED and equals first.
        assertEquals(listOf(first, second), retried.map { it.message })
        assertEquals(listOf(1, 0), retried.map { it.retryCount })
        assertNull(retried.first().lastFailureReason)
    }

    @Test
    fun anInboundEditReplacesTheBodyInPlace() = test {
        val messages = MessagesRepository(open())
        val original = message("typo", RECEIVED, peer)
        val next = message("next", RECEIVED, peer)
        messages.append(original)
        messages.append(next)
        val edited = original.copy(body = original.body.copy(text = "fixed"), editedAt = Clock.System.now())
        // replace swaps the stored copy in place by messageId and returns false when no such
        // message is stored.
        assertTrue(messages.replace(edited))
        assertFalse(messages.replace(message("never stored")))
        assertEquals(listOf(edited, next), messages.loadAll(group.groupId))
    }

    @Test
    fun draftsContactsAndPendingInvitesPersist() = test {
        val store = open()
        val drafts = GroupDraftsRepository(store)
        val cleared = GroupId.random()
        drafts.saveDraft(group.groupId, "half a thought")
        drafts.saveDraft(cleared, "gone")
        // A whitespace-only draft clears the stored draft, so loadDraft returns null after
        // reopening.
        drafts.saveDraft(cleared, "  ")
        val contacts = ContactsRepository(store)
        contacts.addContacts(listOf(Contact(peer, "peer")))
        // a known principal is never overwritten; new ones are appended
        contacts.addContacts(listOf(Contact(peer, "renamed"), Contact(other, "other", type = Contact.Type.Pending)))
        val invite = PendingInvite("other", "code-1", 1, 2)
        contacts.addPendingInvite(invite)
        contacts.addPendingInvite(PendingInvite("carol", "code-2", 1, 2))
        assertEquals(invite, contacts.resolveOrRemovePendingInvite("code-1"))
        // Resolving a code removes its invite, so the second lookup returns null.
        assertNull(contacts.resolveOrRemovePendingInvite("code-1"))
        store.close()

        val reopened = open()
        assertEquals("half a thought", GroupDraftsRepository(reopened).loadDraft(group.groupId))
        assertNull(GroupDraftsRepository(reopened).loadDraft(cleared))
        val saved = ContactsRepository(reopened)
        assertEquals(listOf(Contact(peer, "peer"), Contact(other, "other", type = Contact.Type.Pending)), saved.loadContacts())
        assertEquals(listOf("code-2"), saved.loadPendingInvites().map { it.serverCode })
    }
}
