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
import kotlinx.coroutines.launch
import kotlinx.serialization.builtins.serializer
import net.sylerio.crypto2.SigningSecretKey
import net.sylerio.zetr.bus.protocol.BinaryData
import net.sylerio.zetr.bus.protocol.PrincipalId
import net.sylerio.zetr.zetr.FileLocalStore
import selnero.Group
import selnero.GroupMessage
import selnero.GroupMessageStatus.DELIVERED
import selnero.GroupMessageStatus.FAILED
import selnero.GroupMessageStatus.QUEUED
import selnero.GroupMessageStatus.READ
import selnero.GroupMessageStatus.RECEIVED
import selnero.MessageId
import selnero.bootstrapAdminParticipants
import selnero.withGovernanceParticipants

/** Two principals, each a MessengerSyncService over its own sessions of the node stand-in and its self-store. */
class MessengerSyncTest : NodeRpcTestBase() {
    private val vaultId = BinaryData.random(16)

    inner class Device(val key: SigningSecretKey) {
        val id = PrincipalId(BinaryData.of(key.verifyingKey.keyBytes))
        val local = ClientLocalDataStore(FileLocalStore(Files.createTempDirectory("sync").toFile()), id, scope)
        lateinit var service: MessengerSyncService

        suspend fun open(listen: Boolean = true) = apply {
            service = MessengerSyncService(MessengerSyncContext(session(key), id, key, vaultId, storeSession = session(key), localDataStore = local))
            if (listen) listen()
        }

        fun listen() { scope.launch { service.collectIncoming() } }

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
