/*
 * Gives callers one method per self-store operation: fetching a head or blob, writing one or many,
 * deleting, and reading usage. Each method wraps its arguments in a request object and sends it
 * with a SelfStoreRpc value through the single rpc instance built in the constructor. The result
 * comes back either whole or reduced to one field. close shuts down that shared instance.
 */
package net.sylerio.zetr.rpc

import net.sylerio.zetr.bus.protocol.BinaryData
import net.sylerio.zetr.bus.protocol.ClientSession
import net.sylerio.zetr.bus.protocol.PrincipalId
import net.sylerio.zetr.bus.protocol.SelfStorePorts
import net.sylerio.zetr.bus.protocol.SelfStoredBlob
import net.sylerio.zetr.bus.protocol.SelfStoredHead

/**
 * remoteId defaults to a fixed principal built from a UTF-8 string, and expectedSignerId defaults
 * to whatever remoteId is. Overriding only remoteId therefore also changes the expected signer.
 */
class SelfStoreClient(
    clientSession: ClientSession,
    remoteId: PrincipalId = PrincipalId(BinaryData.fromUtf8("node-selfstore")),
    expectedSignerId: PrincipalId = remoteId,
    remotePort: UShort = SelfStorePorts.SELF_STORE_RPC,
    config: RpcClientConfig = RpcClientConfig(),
) {
    /**
     * The config is unpacked field by field here, once, so later changes to config do not reach
     * this client.
     */
    private val rpc = RpcClient(
        clientSession,
        remoteId,
        expectedSignerId,
        remotePort,
        config.maxWait,
        config.serverBusyRetryCount,
        config.serverBusyRetryDelay,
        config.useAuthentication,
    )

    /**
     * Only the head field of the response is returned, and it may be null.
     */
    suspend fun getHead(
        ownerPrincipalId: PrincipalId,
        slotId: BinaryData,
    ): SelfStoredHead? = rpc.exec(SelfStoreRpc.GetHead, SelfStoreHeadGetRequest(ownerPrincipalId, slotId)).head

    suspend fun getBlob(
        ownerPrincipalId: PrincipalId,
        blobHash: BinaryData,
    ): SelfStoredBlob? = rpc.exec(SelfStoreRpc.GetBlob, SelfStoreBlobGetRequest(ownerPrincipalId, blobHash)).blob

    /**
     * Because the optional expectedHeadHash comes before the required newBlob, callers who omit it
     * must pass newBlob and newHead by name.
     */
    suspend fun put(
        expectedHeadHash: BinaryData? = null,
        newBlob: SelfStoredBlob,
        newHead: SelfStoredHead,
        pruneBlobHashes: List<BinaryData> = emptyList(),
    ): SelfStoreMutationResult = rpc.exec(
        SelfStoreRpc.Put,
        SelfStorePutRequest(
            expectedHeadHash = expectedHeadHash,
            newBlob = newBlob,
            newHead = newHead,
            pruneBlobHashes = pruneBlobHashes,
        ),
    )

    suspend fun putMulti(puts: List<SelfStorePutRequest>): SelfStorePutMultiResult =
        rpc.exec(SelfStoreRpc.PutMulti, SelfStorePutMultiRequest(puts))

    /**
     * Same shape as put but without a blob, and here the tombstone comes first.
     */
    suspend fun delete(
        tombstoneHead: SelfStoredHead,
        expectedHeadHash: BinaryData? = null,
        pruneBlobHashes: List<BinaryData> = emptyList(),
    ): SelfStoreMutationResult = rpc.exec(
        SelfStoreRpc.Delete,
        SelfStoreDeleteRequest(
            expectedHeadHash = expectedHeadHash,
            tombstoneHead = tombstoneHead,
            pruneBlobHashes = pruneBlobHashes,
        ),
    )

    suspend fun getUsage(ownerPrincipalId: PrincipalId): SelfStoreUsageGetResult =
        rpc.exec(SelfStoreRpc.GetUsage, SelfStoreUsageGetRequest(ownerPrincipalId))

    suspend fun close() {
        rpc.close()
    }
}
