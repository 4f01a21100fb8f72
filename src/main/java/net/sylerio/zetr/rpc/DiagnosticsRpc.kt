/*
 * Declares two diagnostics commands, each pairing a command name with serializers for a string,
 * its request type and its result type.
 */
package net.sylerio.zetr.rpc

import kotlinx.serialization.builtins.serializer

/**
 * Diagnostics RPC commands.
 */
object DiagnosticsRpc {
    val upload = Command<String, DiagnosticsUploadRequest, DiagnosticsUploadResult>(
        "diagnostics.upload",
        String.serializer(),
        DiagnosticsUploadRequest.serializer(),
        DiagnosticsUploadResult.serializer(),
    )

    /**
     * Follows the same shape as upload; only the name, request type and result type differ.
     */
    val resolve = Command<String, DiagnosticsResolveRequest, DiagnosticsResolveResult>(
        "diagnostics.resolve",
        String.serializer(),
        DiagnosticsResolveRequest.serializer(),
        DiagnosticsResolveResult.serializer(),
    )
}
