package net.sylerio.zetr.zetr

import kotlinx.coroutines.flow.StateFlow
import net.sylerio.zetr.bus.protocol.BinaryData
import net.sylerio.zetr.rpc.AdminClient
import net.sylerio.zetr.rpc.AttachmentClient
import net.sylerio.zetr.rpc.ClientLocalDataStore
import net.sylerio.zetr.rpc.DiagnosticsClient
import net.sylerio.zetr.rpc.PullBlockClient
import selnero.Attachment
import selnero.Contact
import selnero.Group
import selnero.GroupId
import selnero.GroupMessage
import selnero.MessageId
import selnero.PullBlockMeta

/**
 * Messenger operations on top of ClientAppSession: a local data store, per-role clients, and group
 * message operations.
 */
interface MessengerClientAppSession : ClientAppSession {
    val localDataStore: ClientLocalDataStore?
    /**
     * Bumped when messenger data changes, for example after an accepted incoming block or an
     * outbox drain that changed something.
     */
    val messengerVersion: StateFlow<Long>
    val pendingInboundMessages: StateFlow<List<GroupMessage>>
    fun openPullBlockClient(): PullBlockClient
    fun openAdminClient(nodePrincipalId: BinaryData): AdminClient?
    fun openAttachmentClient(): AttachmentClient
    fun openDiagnosticsClient(): DiagnosticsClient
    suspend fun appendGroupMessage(
        groupId: BinaryData,
        text: String,
        attachment: Attachment? = null,
        pullBlockMeta: PullBlockMeta? = null,
    ): GroupMessage?
    suspend fun retryGroupMessage(groupId: BinaryData, messageId: BinaryData): GroupMessage?
    suspend fun updateGroupMessage(
        groupId: BinaryData,
        messageId: BinaryData,
        newText: String,
    ): Boolean
    fun clearPendingInboundMessages(groupId: BinaryData, confirmedIds: Set<MessageId>)
    suspend fun markGroupMessagesRead(groupId: BinaryData): Boolean
    suspend fun updateGroupReadMark(groupId: BinaryData, atMs: Long)
    /** Saves [group] on this device and in the personal self-store. */
    suspend fun upsertGroup(group: Group)
    /** Removes the group and its messages on this device and from the personal self-store. */
    suspend fun deleteGroup(groupId: GroupId)
    /** Saves [contacts] on this device and in the personal self-store. */
    suspend fun upsertContacts(contacts: List<Contact>)
    /** Clears the groups kept in the personal self-store. */
    suspend fun clearSelfStore()
    /** The composer draft of the group kept in the personal self-store; null when there is none. */
    suspend fun loadGroupDraft(groupId: GroupId): String?
    /** Keeps [text] as the group's draft in the personal self-store; blank text removes it. */
    suspend fun saveGroupDraft(groupId: GroupId, text: String)
}
