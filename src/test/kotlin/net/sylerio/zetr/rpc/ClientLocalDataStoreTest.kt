/*
 * Checks that ClientLocalDataStore over a FileLocalStore keeps what it saves across reopening,
 * keeps messages in createdAt order, and never moves a message status or read mark backwards. It
 * also checks that damaged records are handled, that a cancelled read ends by cancellation, and
 * that parallel FileLocalStore puts keep every key. Every open() builds a new store over the same
 * temporary directory, so a later instance reads what an earlier one wrote.
 */
package net.sylerio.zetr.rpc

import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlin.time.Instant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.builtins.serializer
import net.sylerio.bipack.BipackDecoder
import net.sylerio.crypto2.initCrypto
import net.sylerio.zetr.bus.protocol.BinaryData
import net.sylerio.zetr.bus.protocol.PrincipalId
import net.sylerio.zetr.zetr.FileLocalStore
import selnero.Contact
import selnero.Group
import selnero.GroupMessage
import selnero.GroupMessageStatus
import selnero.MessageBody

class ClientLocalDataStoreTest {
    init { initCrypto() }

    /**
     * One directory per test instance; every open() and raw FileLocalStore in a test shares it.
     */
    private val dir = Files.createTempDirectory("local-store").toFile()
    private val me = PrincipalId(BinaryData.random(32))
    private val peer = PrincipalId(BinaryData.random(32))
    private val group = Group(memberPrincipalIds = listOf(peer))

    private fun open() = ClientLocalDataStore(FileLocalStore(dir), me)

    /**
     * Order is set only by atMs through createdAt; the status defaults to SENT so a later
     * promotion to DELIVERED moves it forward.
     */
    private fun message(text: String, atMs: Long, status: GroupMessageStatus = GroupMessageStatus.SENT) =
        GroupMessage(group.groupId, me, MessageBody(text, createdAt = Instant.fromEpochMilliseconds(atMs)), status)

    @Test
    fun reloadFromDiskReturnsWhatWasSaved() = runBlocking {
        val first = open()
        val contact = Contact(peer, "peer", type = Contact.Type.Pending)
        val m = message("hi", 1_000)
        first.upsertGroup(group)
        first.upsertContacts(listOf(contact))
        first.appendMessage(m)
        first.updateLastReadAtMs(group.groupId, 1_000)
        first.close()

        val second = open()
        second.reloadFromDisk()
        assertEquals(listOf(group), second.groups.value)
        assertEquals(listOf(contact), second.contacts.value)
        assertEquals(listOf(m), second.loadMessages(group.groupId))
        assertEquals(1_000, second.lastReadAtMs(group.groupId))
        // Upserting the group is expected to leave its id in the pending group syncs, and that
        // entry must survive the reopen.
        assertEquals(listOf(group.groupId), second.getPendingGroupSyncs())
    }

    @Test
    fun messagesKeepCreatedAtOrderAndStatusNeverMovesBack() = runBlocking {
        val store = open()
        val late = message("late", 2_000)
        val early = message("early", 1_000)
        assertTrue(store.appendMessage(late))
        assertTrue(store.appendMessage(early))
        // Appending a messageId that is already stored returns false and adds nothing.
        assertFalse(store.appendMessage(early))
        val middle = message("middle", 1_500)
        // Only middle is new, since early is already stored, so the count is 1; the result is
        // still sorted 1 000, 1 500, 2 000.
        assertEquals(1, store.mergeMessages(group.groupId, listOf(middle, early)))
        assertEquals(listOf("early", "middle", "late"), store.loadMessages(group.groupId).map { it.body.text })

        assertTrue(store.promoteMessageStatus(group.groupId, late.messageId, GroupMessageStatus.DELIVERED))
        // SENT ranks below DELIVERED, so this demotion is refused.
        assertFalse(store.promoteMessageStatus(group.groupId, late.messageId, GroupMessageStatus.SENT))
        store.updateLastReadAtMs(group.groupId, 5_000)
        // 3 000 is below the stored 5 000, so the mark stays at 5 000.
        store.updateLastReadAtMs(group.groupId, 3_000)
        // No reloadFromDisk call here: loadMessages and lastReadAtMs are expected to read the
        // persisted values directly.
        val reopened = open()
        assertEquals(GroupMessageStatus.DELIVERED, reopened.loadMessages(group.groupId).last().status)
        assertEquals(5_000, reopened.lastReadAtMs(group.groupId))
    }

    @Test
    fun damagedSchemaRecordWipesTheStoreAndDamagedValueLoadsEmpty() = runBlocking {
        val raw = FileLocalStore(dir)
        raw.put("contacts", byteArrayOf(1, 2, 3))
        // An empty schema record cannot be decoded, and the store is expected to wipe every key,
        // contacts included.
        raw.put("schema_version", ByteArray(0))
        val store = open()
        assertEquals(emptyList(), store.loadContacts())
        assertEquals(listOf("schema_version"), raw.listKeys(""))
        // After the wipe only schema_version remains, rewritten as the Bipack encoding of 1.
        assertEquals(1, BipackDecoder.decode(Int.serializer(), raw.get("schema_version")!!))

        store.upsertContacts(listOf(Contact(peer, "peer")))
        store.updateLastReadAtMs(group.groupId, 7)
        // A single bad value, unlike a bad schema record, loads as empty without touching other
        // keys, so the read mark 7 survives.
        raw.put("contacts", byteArrayOf(9))
        val reopened = open()
        assertEquals(emptyList(), reopened.loadContacts())
        assertEquals(7, reopened.lastReadAtMs(group.groupId))
    }

    @Test
    fun aCancelledReadIsNotTakenForAnEmptyStore() = runBlocking {
        val store = open()
        store.upsertGroup(group)
        var read: List<Group>? = null
        // The coroutine cancels its own job first, so loadGroups is expected to end by
        // cancellation rather than return an empty list, and read stays null.
        launch { cancel(); read = store.loadGroups() }.join()
        assertNull(read)
    }

    @Test
    fun concurrentPutsKeepEveryKeyListed() = runBlocking {
        val raw = FileLocalStore(dir)
        (1..64).map { launch(Dispatchers.IO) { raw.put("key$it", byteArrayOf(1)) } }.joinAll()
        // 64 puts run in parallel on the IO dispatcher; listKeys with the "key" prefix must still
        // return all 64.
        assertEquals(64, raw.listKeys("key").size)
    }
}
