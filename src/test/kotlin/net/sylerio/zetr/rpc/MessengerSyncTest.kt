package net.sylerio.zetr.rpc

import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.time.Clock
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.serialization.builtins.serializer
import net.sylerio.crypto2.SigningSecretKey
import net.sylerio.zetr.bus.protocol.BinaryData
import net.sylerio.zetr.bus.protocol.DeliveredClientBlock
import net.sylerio.zetr.bus.protocol.PrincipalId
import net.sylerio.zetr.zetr.FileLocalStore
import selnero.Group
import selnero.GroupMessage
import selnero.GroupMessageStatus.DELIVERED
import selnero.GroupMessageStatus.FAILED
import selnero.GroupMessageStatus.QUEUED
import selnero.GroupMessageStatus.READ
import selnero.GroupMessageStatus.RECEIVED
import selnero.MessageBody
import selnero.MessageId
import selnero.ReadReceipt
import selnero.bootstrapAdminParticipants
import selnero.unpackZePackage
import selnero.withGovernanceParticipants

/** Two principals, each a MessengerSyncService over its own sessions of the node stand-in and its self-store. */
class MessengerSyncTest : NodeRpcTestBase() {
    private val vaultId = BinaryData.random(16)

    inner class Device(val key: SigningSecretKey) {
        val id = PrincipalId(BinaryData.of(key.verifyingKey.keyBytes))
        val local = ClientLocalDataStore(FileLocalStore(Files.createTempDirectory("sync").toFile()), id, scope)
        lateinit var service: MessengerSyncService
        /** The blocks this device took, in order: what the node hands again to an endpoint that has not committed them. */
        val accepted: MutableList<DeliveredClientBlock> = java.util.Collections.synchronizedList(mutableListOf())

        suspend fun open(listen: Boolean = true) = apply {
            service = MessengerSyncService(MessengerSyncContext(session(key), id, key, vaultId, storeSession = session(key), localDataStore = local))
            if (listen) listen()
        }

        fun listen() { scope.launch { service.collectIncoming { accepted += it } } }

        /** Sends [text], or an edit of [updates], as the app does: published, then stored in the background. */
        suspend fun send(group: Group, text: String, updates: MessageId = MessageId.EMPTY): GroupMessage {
            val draft = service.prepareOutgoing(group.groupId.value, text, null, updatesMessageId = updates)!!
            val failed = service.publishDraft(draft)
            scope.launch { service.persistDraft(draft, failed) }
            return draft.message
        }

        /** This principal's next device: what the self-store holds, then what the node delivers again. */
        suspend fun secondDevice() = Device(key).open(listen = false).apply {
            service.reconcileLocalState()
            this@Device.accepted.toList().forEach { service.persistInboundDelivery(it) }
        }

        suspend fun messages(group: Group): List<GroupMessage> = service.withStore { MessagesRepository(it).loadAll(group.groupId) }
    }

    private suspend fun <T> eventually(read: suspend () -> T, ok: (T) -> Boolean): T {
        while (true) { read().let { if (ok(it)) return it }; delay(100) }
    }

    private val a = Device(SigningSecretKey.new())
    private val b = Device(SigningSecretKey.new())
    private val group = Group(name = "team", icon = BinaryData.fromUtf8("icon"))
        .withGovernanceParticipants(a.id, bootstrapAdminParticipants(listOf(a.id, b.id), Clock.System.now(), a.id))


    @Test
    fun aMessageReachesThePeerWhoseAckAndReadReceiptMoveItsStatus() = test {
        a.open(); b.open(listen = false)
        a.service.upsertGroupToServer(group)
        val sent = a.service.prepareOutgoing(group.groupId.value, "hello", null)!!
        a.service.persistDraft(sent, a.service.publishDraft(sent))
        // the peer starts listening once the sender has stored its copy
        b.listen()
        val received = eventually({ b.local.loadMessages(group.groupId) }) { it.isNotEmpty() }.single()
        assertEquals(Triple("hello", a.id, RECEIVED), Triple(received.body.text, received.senderPrincipalId, received.status))
        eventually({ a.local.loadMessages(group.groupId).single().status }) { it == DELIVERED }
        // the peer learned the group from the message metadata and asked its admin for the rest
        eventually({ b.service.withStore { GroupsRepository(it).findGroup(group.groupId) } }) { it?.icon == group.icon }
        // an edit replaces the text of the peer's copy
        a.service.publishDraft(a.service.prepareOutgoing(group.groupId.value, "edited", null, updatesMessageId = sent.message.messageId)!!)
        eventually({ b.local.loadMessages(group.groupId).single().body.text }) { it == "edited" }
        assertEquals("edited", b.messages(group).single().body.text)
        b.service.markGroupMessagesRead(group.groupId.value)
        assertEquals(READ, b.messages(group).single().status)
        eventually({ a.local.loadMessages(group.groupId).single() }) { it.status == READ && it.body.text == "edited" }
        assertEquals(READ, a.messages(group).single().status)
    }

    @Test
    fun aLateSaveOfTheSentDraftLeavesTheNewerLocalCopy() = test {
        a.open(); b.open(listen = false)
        a.service.upsertGroupToServer(group)
        val sent = a.service.prepareOutgoing(group.groupId.value, "hello", null)!!
        // edited here before the background save of the sent draft is done
        a.local.appendMessage(sent.message.copy(body = sent.message.body.copy(text = "hello!"), editedAt = Clock.System.now()))
        a.service.persistDraft(sent, emptyList())
        assertEquals("hello!", a.local.loadMessages(group.groupId).single().body.text)
        assertEquals("hello", a.messages(group).single().body.text)
    }

    @Test
    fun aFailedRecipientIsRetriedThroughTheOutbox() = test {
        a.open(); b.open()
        a.service.upsertGroupToServer(group)
        val draft = a.service.prepareOutgoing(group.groupId.value, "again", null)!!
        a.service.persistDraft(draft, listOf(b.id))
        assertEquals(FAILED, a.messages(group).single().status)
        // a failed entry stays in the outbox until it is retried
        a.service.drainOutbox()
        assertEquals(emptyList(), b.local.loadMessages(group.groupId))
        val retried = a.service.retryFailedMessage(group.groupId.value, draft.message.messageId.value)!!
        assertEquals(QUEUED, retried.status)
        a.service.drainOutbox()
        eventually({ a.messages(group).single().status }) { it == DELIVERED }
        assertEquals(false, a.service.hasQueuedOutbox())
        // a message that is not stored is not retried
        assertNull(a.service.retryFailedMessage(group.groupId.value, BinaryData.random(11)))
    }

    @Test
    fun groupsDraftsAndReadMarksFollowAPrincipalToItsSecondDevice() = test {
        a.open()
        a.service.upsertGroupToServer(group)
        a.service.saveReadMark(group.groupId.value, 1_234)
        a.service.withStore { GroupDraftsRepository(it).saveDraft(group.groupId, "unsent words") }
        val second = Device(a.key).open()
        second.service.reconcileLocalState()
        assertEquals(listOf(group.groupId), second.local.loadGroups().map { it.groupId })
        assertEquals(1_234, second.local.lastReadAtMs(group.groupId))
        assertEquals("unsent words", second.service.withStore { GroupDraftsRepository(it).loadDraft(group.groupId) })
    }

    @Test
    fun aDeletedGroupStaysDeletedOnThePrincipalsSecondDevice() = test {
        a.open(); b.open()
        a.service.upsertGroupToServer(group)
        a.send(group, "hello")
        // b learns the group from the message and its icon from a's answer to b's request
        eventually({ b.service.withStore { GroupsRepository(it).findGroup(group.groupId) } }) { it?.icon == group.icon }
        b.send(group, "hi")
        eventually({ a.messages(group) }) { it.size == 2 }
        eventually({ b.messages(group) }) { it.size == 2 }
        // a deletes the group as the app's deleteGroup does, b deletes all chats as its clearSelfStore does
        a.service.withStore { store -> GroupsRepository(store).run { saveGroups(loadGroups().filterNot { it.groupId == group.groupId }) } }
        b.service.withStore { GroupsRepository(it).clearGroups() }
        for (second in listOf(a.secondDevice(), b.secondDevice())) {
            assertEquals(emptyList(), second.service.withStore { GroupsRepository(it).loadGroups() })
            assertEquals(emptyList(), second.local.loadGroups())
        }
    }

    @Test
    fun anEditedMessageReachesTheSecondDevicesWithItsNewText() = test {
        a.open(); b.open()
        a.service.upsertGroupToServer(group)
        val hello = a.send(group, "hello")
        eventually({ b.messages(group) }) { it.isNotEmpty() }
        // edited, deleted and the delete undone, while b reads
        for (text in listOf("edited", "", "edited again")) {
            a.send(group, text, updates = hello.messageId)
            b.service.markGroupMessagesRead(group.groupId.value)
        }
        // a keeps the message and the three edits it sent, b the message
        eventually({ a.messages(group) }) { it.size == 4 && it.first().body.text == "edited again" }
        eventually({ b.messages(group) }) { it.single().body.text == "edited again" }
        for (second in listOf(a.secondDevice(), b.secondDevice())) {
            val shown = second.local.loadMessages(group.groupId).filter { it.body.updatesMessageId == MessageId.EMPTY }
            assertEquals("edited again", shown.single().body.text)
        }
    }

    @Test
    fun aReadReceiptForAMessageNotYetStoredIsLeftForTheNodeToDeliverAgain() = test {
        a.open(listen = false); b.open()
        a.service.upsertGroupToServer(group)
        val draft = a.service.prepareOutgoing(group.groupId.value, "hello", null)!!
        val failed = a.service.publishDraft(draft)
        eventually({ b.local.loadMessages(group.groupId) }) { it.isNotEmpty() }
        b.service.markGroupMessagesRead(group.groupId.value)
        val receipt = a.service.context.clientSession.incoming.first { runCatching { it.block.payload.unpackZePackage() }.getOrNull() is ReadReceipt }
        // the background save of the sent message has not stored it yet: the receipt is not committed
        assertEquals(false, a.service.persistInboundDelivery(receipt))
        a.service.persistDraft(draft, failed)
        assertEquals(true, a.service.persistInboundDelivery(receipt))
        assertEquals(READ, a.messages(group).single().status)
    }

    @Test
    fun transactionsRunAtOnceKeepEachOthersWrites() = test {
        a.open(listen = false)
        a.service.withStore { store ->
            coroutineScope {
                (1..6).map { n ->
                    async { MessagesRepository(store).append(GroupMessage(group.groupId, a.id, MessageBody("m$n"))) }
                }.awaitAll()
            }
        }
        assertEquals((1..6).map { "m$it" }.toSet(), a.messages(group).map { it.body.text }.toSet())
    }

    @Test
    fun concurrentCallsOnOneStoreAreAllAnswered() = test {
        a.open(listen = false)
        // the inbound loop and the app share one store client, and the server drops a serial below the last it took
        val big = "x".repeat(2_000)
        coroutineScope {
            (1..4).map { n -> async { a.service.withStore { it.save("t", "$n", big, String.serializer()) } } } +
                (1..8).map { async { a.service.withStore { it.load("t", "1", String.serializer()) } } }
        }.awaitAll()
        assertEquals(List(4) { big }, (1..4).map { n -> a.service.withStore { it.load("t", "$n", String.serializer()) } })
    }
}
