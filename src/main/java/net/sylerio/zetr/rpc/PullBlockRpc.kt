/*
 * Defines two commands, each built from a name string plus serializers for a string value, a
 * request and a result.
 */
package net.sylerio.zetr.rpc

import kotlinx.serialization.builtins.serializer

/**
 * RPC commands for uploading and fetching pull blocks.
 */
object PullBlockRpc {
    /**
     * Upload and fetch are told apart by their distinct name strings.
     */
    val upload = Command(
        "pullblock.upload",
        String.serializer(),
        PullBlockUploadRequest.serializer(),
        PullBlockUploadResult.serializer(),
    )

    /**
     * Fetch pairs PullBlockFetchRequest with PullBlockFetchResult, whose payload may be null.
     */
    val fetch = Command(
        "pullblock.fetch",
        String.serializer(),
        PullBlockFetchRequest.serializer(),
        PullBlockFetchResult.serializer(),
    )
}
