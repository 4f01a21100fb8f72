package net.sylerio.zetr.rpc

import kotlinx.coroutines.CoroutineScope
import net.sylerio.crypto2.SigningSecretKey
import net.sylerio.zetr.bus.protocol.BinaryData
import net.sylerio.zetr.bus.protocol.ClientSession
import net.sylerio.zetr.bus.protocol.PrincipalId
import selnero.GroupMessage

/**
 * Everything needed to sync a group conversation: the [clientSession] and the owner
 * identity.
 *
 * @property serviceResponseSignerId Signer id of the service's RPC responses; defaults to
 *   `node-selfstore`.
 * @property storeSession Session used for the sync store RPCs; defaults to [clientSession].
 * @property localDataStore optional client-side data store.
 */
data class MessengerSyncContext(
    val clientSession: ClientSession,
    val ownerPrincipalId: PrincipalId,
    val ownerSigningKey: SigningSecretKey,
    val vaultId: BinaryData,
    val ownerDisplayName: String? = null,
    val serviceResponseSignerId: PrincipalId = PrincipalId(BinaryData.fromUtf8("node-selfstore")),
    val storeSession: ClientSession = clientSession,
    /** Optional callback receiving an early-rendered [GroupMessage]. */
    val onEarlyMessagePreview: (suspend (GroupMessage) -> Unit)? = null,
    /** Optional scope for background work. */
    val backgroundScope: CoroutineScope? = null,
    /** Optional client-side data store. */
    val localDataStore: ClientLocalDataStore? = null,
)
