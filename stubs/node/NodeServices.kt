// Stand-in for the project's node server, which can't be had: starts its RPC services, each an
// RpcServer on an in-process session (NodeLocalSession) of every principal the clients address.
package node

import net.sylerio.crypto2.SigningSecretKey
import net.sylerio.crypto2.VerifyingPublicKey
import net.sylerio.zetr.bus.protocol.AdminPorts
import net.sylerio.zetr.bus.protocol.AttachmentPorts
import net.sylerio.zetr.bus.protocol.BinaryData
import net.sylerio.zetr.bus.protocol.DiagnosticsPorts
import net.sylerio.zetr.bus.protocol.E2ePorts
import net.sylerio.zetr.bus.protocol.NotificationPorts
import net.sylerio.zetr.bus.protocol.SelfStorePorts
import net.sylerio.zetr.bus.protocol.PrincipalId
import net.sylerio.zetr.bus.protocol.VaultPolicyConfig
import net.sylerio.zetr.bus.protocol.VaultPorts
import net.sylerio.zetr.rpc.PullBlockPorts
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
    nodeSigningKey: SigningSecretKey,
    vaultPolicy: VaultPolicyConfig,
    nodeDomain: String,
) {
    private val nodePrincipalId = PrincipalId(BinaryData.of(nodeSigningKey.verifyingKey.keyBytes))
    val vault = VaultService(vaultPolicy, nodeDomain)
    val e2e = E2ePrekeyService()
    val selfStore = SelfStoreService()
    val pullBlocks = PullBlockService()
    val attachments = AttachmentService()
    val diagnostics = DiagnosticsService()
    val notifications = NotificationService(router)
    val admin = AdminService(nodeSigningKey, vault, selfStore, e2e, router::laneCount)

    private val sessions = mutableMapOf<PrincipalId, NodeLocalSession>()
    private val servers = mutableListOf<RpcServer<String>>()

    suspend fun start() {
        serve(VaultPorts.VAULT_RPC, listOf(nodePrincipalId, textPrincipal("node-vault")), vault::serveOn)
        serve(E2ePorts.E2E_RPC, listOf(nodePrincipalId, textPrincipal("node-e2e")), e2e::serveOn)
        serve(AdminPorts.ADMIN_RPC, listOf(nodePrincipalId), admin::serveOn)
        serve(SelfStorePorts.SELF_STORE_RPC, listOf(textPrincipal("node-selfstore")), selfStore::serveOn)
        serve(PullBlockPorts.PULL_BLOCK_RPC, listOf(textPrincipal("node-pull-block")), pullBlocks::serveOn)
        serve(AttachmentPorts.ATTACHMENT_RPC, listOf(textPrincipal("node-attachment")), attachments::serveOn)
        serve(DiagnosticsPorts.DIAGNOSTICS_RPC, listOf(textPrincipal("node-diagnostics")), diagnostics::serveOn)
        serve(NotificationPorts.NOTIFICATION_RPC, listOf(textPrincipal("node-notification")), notifications::serveOn)
        notifications.pushSession = sessions[textPrincipal("node-notification")]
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
