/*
 * Collects the vault, alias and policy RPC commands as shared Command values, each built from a
 * command name and three serializers given in the same order as its type parameters. Every entry
 * uses String.serializer() for the first type parameter, so only the request and result types
 * differ.
 */
package net.sylerio.zetr.rpc

import kotlinx.serialization.builtins.serializer

import net.sylerio.zetr.bus.protocol.AliasGetEnvelope
import net.sylerio.zetr.bus.protocol.AliasGetRequest
import net.sylerio.zetr.bus.protocol.AliasPutRequest
import net.sylerio.zetr.bus.protocol.AliasPutResult
import net.sylerio.zetr.bus.protocol.VaultGetEnvelope
import net.sylerio.zetr.bus.protocol.VaultGetRequest
import net.sylerio.zetr.bus.protocol.VaultPutRequest
import net.sylerio.zetr.bus.protocol.VaultPutResult

object VaultRpc {
    val putVaultBlob = Command<String, VaultPutRequest, VaultPutResult>(
        "vault.put", String.serializer(), VaultPutRequest.serializer(), VaultPutResult.serializer()
    )
    val getVaultBlobByAlias = Command<String, VaultGetRequest, VaultGetEnvelope>(
        "vault.get", String.serializer(), VaultGetRequest.serializer(), VaultGetEnvelope.serializer()
    )
    val putAliasPointer = Command<String, AliasPutRequest, AliasPutResult>(
        "alias.put", String.serializer(), AliasPutRequest.serializer(), AliasPutResult.serializer()
    )
    val getAliasPointer = Command<String, AliasGetRequest, AliasGetEnvelope>(
        "alias.get", String.serializer(), AliasGetRequest.serializer(), AliasGetEnvelope.serializer()
    )
    /**
     * This entry and getPolicy use request and result types that are not imported, so Kotlin
     * resolves them from this package rather than the bus protocol.
     */
    val checkAliasAvailability =
        Command<String, AliasAvailabilityCheckRequest, AliasAvailabilityCheckResult>(
            "alias.check", String.serializer(), AliasAvailabilityCheckRequest.serializer(),
            AliasAvailabilityCheckResult.serializer()
        )
    val getPolicy = Command<String, VaultPolicyGetRequest, VaultPolicyGetResult>(
        "vault.policy.get", String.serializer(), VaultPolicyGetRequest.serializer(),
        VaultPolicyGetResult.serializer()
    )
}
