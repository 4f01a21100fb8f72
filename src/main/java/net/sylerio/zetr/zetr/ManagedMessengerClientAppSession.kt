/*
 * Wraps a ClientAppSession as a messenger session and keeps two background coroutines running in
 * its own supervisor scope: a loop that collects incoming messages and restarts after errors, and
 * a watcher that, on each change to CONNECTED, reconciles local state, retries pending group
 * syncs, drains the outbox and pulls contacts. Sends and edits first write a SENDING row to the
 * local store, then publish, stamp SENT or FAILED from the publish result, and persist the draft
 * in a coroutine that close cannot cancel. Changes that callers should redraw for increment
 * messengerVersion, and new incoming messages also land in pendingInboundMessages until cleared.
 * close should be the last call: it cancels the scope, waits for every child, then closes the sync
 * service, the store and the delegate in that order.
 */
package net.sylerio.zetr.zetr

import java.util.concurrent.CancellationException
import kotlin.time.Clock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.job
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import net.sylerio.crypto2.SigningSecretKey
import net.sylerio.zetr.bus.protocol.BinaryData
import net.sylerio.zetr.bus.protocol.ClientSession
import net.sylerio.zetr.bus.protocol.ConnectionState
import net.sylerio.zetr.rpc.AdminClient
import net.sylerio.zetr.rpc.AttachmentClient
import net.sylerio.zetr.rpc.ClientLocalDataStore
import net.sylerio.zetr.rpc.ContactsRepository
import net.sylerio.zetr.rpc.GroupDraftsRepository
import net.sylerio.zetr.rpc.GroupsRepository
import net.sylerio.zetr.rpc.DiagnosticsClient
import net.sylerio.zetr.rpc.MessengerSyncContext
import net.sylerio.zetr.rpc.MessengerSyncService
import net.sylerio.zetr.rpc.PullBlockClient
import net.sylerio.zetr.trace.ZetrTrace
import selnero.Attachment
import selnero.Contact
import selnero.Group
import selnero.GroupId
import selnero.GroupMessage
import selnero.GroupMessageStatus
import selnero.MessageId
import selnero.PullBlockMeta

/**
 * Messenger session over a [ClientAppSession] that runs a [MessengerSyncService] in the background,
 * keeps a list of pending incoming messages and a version counter that changes on every update.
 */
class ManagedMessengerClientAppSession(
    private val delegate: ClientAppSession,
    contextFactory: ((suspend (GroupMessage) -> Unit) -> MessengerSyncContext),
    override val localDataStore: ClientLocalDataStore? = null,
    private val signingKey: SigningSecretKey? = null,
) : MessengerClientAppSession {
    /**
     * SupervisorJob keeps one failed child from cancelling its siblings or the scope; close
     * cancels this scope to stop all background work.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * The counter starts at 0 and grows by one per bump; only its changes matter, not its value.
     */
    private val _messengerVersion = MutableStateFlow(0L)
    private val _pendingInboundMessages = MutableStateFlow<List<GroupMessage>>(emptyList())
    /**
     * Holds the two loops started in init so close can join them; the other launches are awaited
     * through the scope's job.
     */
    private val backgroundJobs = mutableListOf<Job>()

    /**
     * The callback handed to contextFactory runs per incoming message. Only messages whose
     * updatesMessageId is EMPTY, meaning they are not edits, enter the pending list, and a
     * messageId already listed is not added twice. The version is bumped for edits and duplicates
     * too. The context is then copied so it uses this session's localDataStore.
     */
    internal val messengerSyncService = MessengerSyncService(
        contextFactory {
            if (it.body.updatesMessageId == MessageId.EMPTY)
                _pendingInboundMessages.update { list ->
                    if (list.any { m -> m.body.messageId == it.body.messageId }) list else list + it
                }
            bumpMessengerVersion()
        }.copy(localDataStore = localDataStore)
    )
    override val session: ClientSession = delegate.session
    override val rpcSession: ClientSession = delegate.rpcSession
    override val connectionState: StateFlow<ConnectionState> = delegate.connectionState
    override val deviceId: String = delegate.deviceId
    override val messengerVersion: StateFlow<Long> = _messengerVersion.asStateFlow()
    override val pendingInboundMessages: StateFlow<List<GroupMessage>> = _pendingInboundMessages.asStateFlow()

    /** Drops pending incoming messages of [groupId] whose ids are in [confirmedIds]. */
    override fun clearPendingInboundMessages(
        groupId: BinaryData,
        confirmedIds: Set<MessageId>
    ) {
        // A message is removed only if both its group and its id match, so confirmed ids from
        // another group leave its entries alone.
        _pendingInboundMessages.update { list ->
            list.filterNot { it.groupId.value == groupId && it.body.messageId in confirmedIds }
        }
    }

    /**
     * Property initializers and init blocks run in textual order, so messengerSyncService and both
     * flows exist before these loops start.
     */
    init {
        // collectIncoming is restarted whenever it returns or throws: right away after a normal
        // return, after 500 ms after an error. A CancellationException is rethrown so scope.cancel
        // can end the loop.
        backgroundJobs += scope.launch {
            while (true) {
                trace("incoming-loop start")
                runCatching {
                    messengerSyncService.collectIncoming { bumpMessengerVersion() }
                }.onSuccess {
                    trace("incoming-loop completed")
                }.onFailure { error ->
                    if (error is CancellationException) throw error
                    trace("incoming-loop failed error=${error.message}")
                    delay(INCOMING_RETRY_DELAY_MS)
                }
            }
        }
        backgroundJobs += scope.launch {
            // Collecting a StateFlow never finishes by itself; this runs until close cancels the
            // scope. StateFlow skips equal consecutive values, so a sync starts on each change to
            // CONNECTED, not on repeated CONNECTED values.
            connectionState.collect { state ->
                val live = state == ConnectionState.CONNECTED
                trace("connection-state=${state::class.simpleName} live=$live")
                if (live) {
                    // The sync runs in a child coroutine so the collector can keep taking new
                    // states while it works.
                    launch {
                        runCatching {
                            // If reconcileAndDrainOutbox throws, pullContactsFromServer is skipped
                            // for this connection.
                            reconcileAndDrainOutbox("connected")
                            messengerSyncService.pullContactsFromServer()
                        }.onFailure { error ->
                            if (error is CancellationException) throw error
                            trace("connected sync failed error=${error.message}")
                        }
                        // Bumped after the sync whether it succeeded or failed.
                        bumpMessengerVersion()
                    }
                }
            }
        }
    }

    override suspend fun appendGroupMessage(
        groupId: BinaryData,
        text: String,
        attachment: Attachment?,
        pullBlockMeta: PullBlockMeta?
    ): GroupMessage? {
        trace("append-group-message start group=${groupId.toHex().take(8)}")
        // Any error while preparing makes the method return null with nothing written locally.
        val draft = runCatching {
            messengerSyncService.prepareOutgoing(groupId, text, attachment, pullBlockMeta)
        }.getOrNull() ?: return null
        // The SENDING row is stored before publishing so the message shows at once.
        val localMessage = draft.message.copy(status = GroupMessageStatus.SENDING)
        localDataStore?.mergeMessages(GroupId(groupId), listOf(localMessage))
        val failed = messengerSyncService.publishDraft(draft)
        // Example: no failed recipients and at least one recipient gives SENT; any failed
        // recipient gives FAILED; no recipients and no failures keep the draft's own status.
        val persisted = when {
            failed.isEmpty() && draft.recipients.isNotEmpty() ->
                draft.message.copy(status = GroupMessageStatus.SENT)
            failed.isNotEmpty() ->
                draft.message.copy(status = GroupMessageStatus.FAILED)
            else -> draft.message
        }
        trace("append-group-message published message=${persisted.messageId.value.toHex().take(8)} status=${persisted.status} failed=${failed.size}")
        localDataStore?.mergeMessages(GroupId(groupId), listOf(persisted))
        scope.launch(start = CoroutineStart.UNDISPATCHED) {
            runCatching {
                // Started at once, and NonCancellable keeps the save running when close cancels the
                // scope; close waits for it. The version is bumped only when the save fails.
                withContext(NonCancellable) {
                    messengerSyncService.persistDraft(draft, failed)
                }
            }.onFailure { error ->
                trace("append-group-message persist-failed error=${error.message}")
                bumpMessengerVersion()
            }
        }
        // The returned status reflects the publish result; persistDraft may still be running.
        return persisted
    }

    override suspend fun markGroupMessagesRead(
        groupId: BinaryData,
    ): Boolean {
        // Any error counts as no change, so the version is not bumped.
        val changed = runCatching {
            messengerSyncService.markGroupMessagesRead(groupId)
        }.getOrDefault(false)
        if (changed) {
            bumpMessengerVersion()
        }
        return changed
    }

    /** Updates the read mark locally, then saves it through the sync service in the background. */
    override suspend fun updateGroupReadMark(groupId: BinaryData, atMs: Long) {
        // The local mark is set at once; the server save runs in the background and its errors are
        // dropped. It is not NonCancellable, so close can cancel it.
        localDataStore?.updateLastReadAtMs(GroupId(groupId), atMs)
        scope.launch {
            runCatching {
                messengerSyncService.saveReadMark(groupId, atMs)
            }
        }
    }

    override suspend fun retryGroupMessage(
        groupId: BinaryData,
        messageId: BinaryData
    ): GroupMessage? {
        val retried = runCatching {
            messengerSyncService.retryFailedMessage(groupId, messageId)
        }.getOrNull()
        // When not connected, the retried message waits for the next CONNECTED, when
        // reconcileAndDrainOutbox drains the outbox.
        if (retried != null && connectionState.value == ConnectionState.CONNECTED) {
            scope.launch {
                runCatching { drainOutboxOnly("retry-group-message") }
                    .onSuccess { changed ->
                        if (changed) bumpMessengerVersion()
                    }
            }
        }
        return retried
    }

    override suspend fun updateGroupMessage(
        groupId: BinaryData,
        messageId: BinaryData,
        newText: String,
    ): Boolean {
        // Stamps the local row first so the edit shows at once, then prepares and
        // publishes the replacement. If preparing fails, the local edit stays and
        // false is returned.
        val store = localDataStore
        // The row is found by comparing raw id bytes; with no store or no match, no local edit is
        // made and no status is promoted later.
        val existing = store?.loadMessages(GroupId(groupId))?.find { it.messageId.value == messageId }
        if (existing != null) {
            // Example: editing to an empty text also drops the attachments; any other text keeps
            // them.
            val edited = existing.body.copy(
                text = newText,
                attachments = if (newText.isEmpty()) emptyList() else existing.body.attachments
            )
            val now = Clock.System.now()
            store?.updateMessage(
                existing.copy(
                    body = edited,
                    status = GroupMessageStatus.SENDING,
                    editedAt = now,
                )
            )
        }
        val draft = runCatching {
            // Passing updatesMessageId makes this draft an edit, the kind the incoming callback
            // keeps out of the pending list.
            messengerSyncService.prepareOutgoing(groupId, newText, null, updatesMessageId = MessageId(messageId))
        }.getOrNull() ?: return false
        val failed = messengerSyncService.publishDraft(draft)
        // With no recipients and no failures neither branch matches, and the row keeps the SENDING
        // status stamped above.
        if (existing != null) {
            when {
                failed.isEmpty() && draft.recipients.isNotEmpty() ->
                    store?.promoteMessageStatus(GroupId(groupId), MessageId(messageId), GroupMessageStatus.SENT)
                failed.isNotEmpty() ->
                    store?.promoteMessageStatus(GroupId(groupId), MessageId(messageId), GroupMessageStatus.FAILED)
            }
        }
        // Unlike appendGroupMessage, the version is bumped after the save whether it succeeded or
        // failed.
        scope.launch(start = CoroutineStart.UNDISPATCHED) {
            runCatching {
                withContext(NonCancellable) {
                    messengerSyncService.persistDraft(draft, failed)
                }
            }
            bumpMessengerVersion()
        }
        return true
    }

    /**
     * clearPendingSync runs only after upsertGroupToServer returns; if that throws, the error
     * reaches the caller.
     */
    override suspend fun upsertGroup(group: Group) {
        localDataStore?.upsertGroup(group)
        messengerSyncService.upsertGroupToServer(group)
        localDataStore?.clearPendingSync(group.groupId)
    }

    override suspend fun deleteGroup(groupId: GroupId) {
        localDataStore?.deleteGroup(groupId)
        // The sync store is updated by loading all groups, filtering out this id and saving the
        // whole list back.
        messengerSyncService.withStore { store ->
            GroupsRepository(store).run { saveGroups(loadGroups().filterNot { it.groupId == groupId }) }
        }
    }

    override suspend fun upsertContacts(contacts: List<Contact>) {
        localDataStore?.upsertContacts(contacts)
        messengerSyncService.withStore { store -> ContactsRepository(store).addContacts(contacts) }
    }

    override suspend fun clearSelfStore() {
        // Only the groups in the sync service's store are cleared; localDataStore is not touched.
        messengerSyncService.withStore { store -> GroupsRepository(store).clearGroups() }
    }

    override suspend fun loadGroupDraft(groupId: GroupId): String? =
        messengerSyncService.withStore { store -> GroupDraftsRepository(store).loadDraft(groupId) }

    override suspend fun saveGroupDraft(groupId: GroupId, text: String) {
        messengerSyncService.withStore { store -> GroupDraftsRepository(store).saveDraft(groupId, text) }
    }

    /**
     * Opens an admin-channel client targeted at [nodePrincipalId], signing with
     * the session's signing key. Returns `null` if no signing key is available.
     */
    override fun openAdminClient(nodePrincipalId: BinaryData): AdminClient? {
        val key = signingKey ?: return null
        return AdminClient(delegate.rpcSession, nodePrincipalId, signingKey = key)
    }

    /** Opens a diagnostics service client. */
    override fun openDiagnosticsClient(): DiagnosticsClient = DiagnosticsClient(delegate.rpcSession)

    /** Opens an attachment service client. */
    override fun openAttachmentClient(): AttachmentClient = AttachmentClient(delegate.rpcSession)

    /** Opens a PULL block service client. */
    override fun openPullBlockClient(): PullBlockClient = PullBlockClient(delegate.rpcSession)

    override suspend fun close() {
        trace("close start")
        // Order: stop the background loops and wait for them and for the saves still running, then
        // close the sync service and store with errors ignored, and close the delegate last.
        scope.cancel()
        // joinAll waits for the two loops; joining the scope's job also waits for every other
        // child, including the NonCancellable draft saves.
        backgroundJobs.joinAll()
        scope.coroutineContext.job.join()
        // Errors from the sync service and store are ignored so the delegate is still closed;
        // errors from delegate.close reach the caller.
        runCatching { messengerSyncService.close() }
        runCatching { localDataStore?.close() }
        delegate.close()
    }

    internal fun bumpMessengerVersion() {
        // update retries atomically, so bumps from concurrent coroutines are not lost; the traced
        // value may already include a later bump.
        _messengerVersion.update { it + 1 }
        trace("messenger-version=${_messengerVersion.value}")
    }

    /**
     * Volatile because it is read and written from coroutines that may run on different Default
     * dispatcher threads.
     */
    @Volatile
    private var reconcileRanOnce = false

    /**
     * Returns true if the drain or the reconcile reported a change. A failed reconcile leaves the
     * flag false so the next connection tries again. Errors from drainOutbox are not caught here
     * and reach the caller.
     */
    internal suspend fun reconcileAndDrainOutbox(reason: String): Boolean {
        // Reconcile runs until it first succeeds in this session; later calls skip it.
        var reconciled = false
        if (!reconcileRanOnce) {
            val result = runCatching { messengerSyncService.reconcileLocalState() }
            result.onSuccess { changed ->
                reconcileRanOnce = true
                trace(if (changed) "reconcile-local-state changed=true reason=$reason" else "reconcile-local-state unchanged reason=$reason")
            }.onFailure { error ->
                trace("reconcile-local-state failed reason=$reason error=${error.message}")
            }
            reconciled = result.getOrDefault(false)
        } else {
            trace("reconcile-local-state skip-already-ran reason=$reason")
        }
        // Retry pending group syncs before draining the outbox
        runCatching { drainPendingGroupSyncs() }.onFailure { error ->
            trace("pending-sync drain-failed reason=$reason error=${error.message}")
        }
        trace("drain-outbox run reason=$reason")
        // drainOutbox is called before the result is combined, so it runs even when reconcile
        // already reported a change.
        val drained = messengerSyncService.drainOutbox()
        return drained || reconciled
    }

    /** Publishes groups that failed server sync in a previous attempt. */
    private suspend fun drainPendingGroupSyncs() {
        val store = localDataStore ?: return
        // A failed read of pending ids is treated as nothing pending.
        val pendingIds = runCatching { store.getPendingGroupSyncs() }.getOrDefault(emptyList())
        if (pendingIds.isEmpty()) return
        // Look up each pending group in the local store and retry its server sync
        val allGroups = runCatching { store.loadGroups() }.getOrDefault(emptyList())
        val groupLookup = allGroups.associateBy { it.groupId }
        for (pendingId in pendingIds) {
            // A pending id with no matching local group is skipped and stays pending.
            val group = groupLookup[pendingId] ?: continue
            val syncResult = runCatching { messengerSyncService.upsertGroupToServer(group) }
            if (syncResult.isSuccess) {
                runCatching { store.clearPendingSync(pendingId) }
                trace("pending-sync group-synced group=${pendingId.toHex().take(8)}")
            } else {
                trace("pending-sync group-sync-failed group=${pendingId.toHex().take(8)}")
            }
        }
    }

    /**
     * Drains only the outbox, with no reconcile and no pending group syncs.
     */
    private suspend fun drainOutboxOnly(reason: String): Boolean {
        trace("drain-outbox run reason=$reason")
        return messengerSyncService.drainOutbox()
    }

    internal fun trace(message: String) {
        // Each line carries the device id so logs from several sessions can be told apart.
        ZetrTrace.log("messenger-session", "device=$deviceId $message")
    }

    private companion object {
        /**
         * Wait before restarting the incoming loop after an error.
         */
        const val INCOMING_RETRY_DELAY_MS = 500L
    }

}
