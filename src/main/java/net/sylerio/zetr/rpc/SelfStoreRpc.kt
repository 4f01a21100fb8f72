package net.sylerio.zetr.rpc

import kotlinx.serialization.builtins.serializer

/** Self-storage RPC set. */
object SelfStoreRpc {
    /** Read the current logical head. */
    val GetHead = Command<String, SelfStoreHeadGetRequest, SelfStoreHeadGetResult>(
        "selfstore.head.get",
        String.serializer(),
        SelfStoreHeadGetRequest.serializer(),
        SelfStoreHeadGetResult.serializer(),
    )

    /** Read one logical blob. */
    val GetBlob = Command<String, SelfStoreBlobGetRequest, SelfStoreBlobGetResult>(
        "selfstore.blob.get",
        String.serializer(),
        SelfStoreBlobGetRequest.serializer(),
        SelfStoreBlobGetResult.serializer(),
    )

    /** Move the logical head to one uploaded blob. */
    val Put = Command<String, SelfStorePutRequest, SelfStoreMutationResult>(
        "selfstore.put",
        String.serializer(),
        SelfStorePutRequest.serializer(),
        SelfStoreMutationResult.serializer(),
    )

    /** Multi-entry self-storage mutation. */
    val PutMulti = Command<String, SelfStorePutMultiRequest, SelfStorePutMultiResult>(
        "selfstore.put.multi",
        String.serializer(),
        SelfStorePutMultiRequest.serializer(),
        SelfStorePutMultiResult.serializer(),
    )

    /** Remove the logical blob head. */
    val Delete = Command<String, SelfStoreDeleteRequest, SelfStoreMutationResult>(
        "selfstore.delete",
        String.serializer(),
        SelfStoreDeleteRequest.serializer(),
        SelfStoreMutationResult.serializer(),
    )

    /** Usage counters for one account owner. */
    val GetUsage = Command<String, SelfStoreUsageGetRequest, SelfStoreUsageGetResult>(
        "selfstore.usage.get",
        String.serializer(),
        SelfStoreUsageGetRequest.serializer(),
        SelfStoreUsageGetResult.serializer(),
    )
}
