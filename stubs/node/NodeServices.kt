// Stand-in for the project's node server, which can't be had: starts its RPC services, each an
// RpcServer on an in-process session (NodeLocalSession) of every principal the clients address.
package node

import net.sylerio.crypto2.VerifyingPublicKey
import net.sylerio.zetr.bus.protocol.BinaryData
import net.sylerio.zetr.bus.protocol.E2ePorts
import net.sylerio.zetr.bus.protocol.PrincipalId
import net.sylerio.zetr.bus.protocol.VaultPolicyConfig
import net.sylerio.zetr.bus.protocol.VaultPorts
import net.sylerio.zetr.rpc.RpcLocalInterface
import net.sylerio.zetr.rpc.RpcServer
import net.sylerio.zetr.rpc.RpcServerConfig

/** The principals the clients address by default, besides the node's own (see the clients' remoteId). */
fun textPrincipal(name: String) = PrincipalId(BinaryData.fromUtf8(name))

/** True when [signature] over [payload] verifies under the key whose bytes are [owner]. */
internal fun isSignedBy(owner: PrincipalId, signature: BinaryData, payload: BinaryData): Boolean = runCatching {
    VerifyingPublicKey(owner.value.toByteArray().asUByteArray())
        .verify(signature.toByteArray().asUByteArray(), payload.toByteArray().asUByteArray())
}.getOrDefault(false)

class NodeServices(
    private val router: NodeRouter,
    private val nodePrincipalId: PrincipalId,
    vaultPolicy: VaultPolicyConfig,
    nodeDomain: String,
) {
    val vault = VaultService(vaultPolicy, nodeDomain)
    val e2e = E2ePrekeyService()

    private val sessions = mutableMapOf<PrincipalId, NodeLocalSession>()
    private val servers = mutableListOf<RpcServer<String>>()

    suspend fun start() {
        serve(VaultPorts.VAULT_RPC, listOf(nodePrincipalId, textPrincipal("node-vault")), vault::serveOn)
        serve(E2ePorts.E2E_RPC, listOf(nodePrincipalId, textPrincipal("node-e2e")), e2e::serveOn)
    }

    private suspend fun serve(port: UShort, principals: List<PrincipalId>, setUp: (RpcLocalInterface<String>) -> Unit) {
        val li = RpcLocalInterface<String>().also(setUp)
        for (principal in principals) {
            val session = sessions.getOrPut(principal) { NodeLocalSession(principal, router).also { router.register(it) } }
            servers += RpcServer(li, session, port, RpcServerConfig())
        }
    }

    suspend fun stop() {
        servers.forEach { it.close() }
        sessions.values.forEach { it.close() }
    }
}
