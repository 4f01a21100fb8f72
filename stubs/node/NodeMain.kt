// Stand-in for the project's node server, which can't be had: its entry point. Started by
// `mvn -B -q compile exec:java` (see README.md); settings are system properties:
//   zetr.node.host      address to listen on (default: the loopback address)
//   zetr.node.httpPort  HTTP/WebSocket port (default 0: a free port)
//   zetr.node.tcpPort   C2N TCP port (default 0: a free port)
//   zetr.node.dir       folder for the node key and the profile file (default: <tmp>/zetr-node)
package node

import java.io.File
import java.net.InetAddress
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlin.time.Clock
import net.sylerio.crypto2.SigningSecretKey
import net.sylerio.zetr.bus.core.RightsTier
import net.sylerio.zetr.rpc.AdminAccessInviteUsage
import net.sylerio.crypto2.initCrypto
import net.sylerio.zetr.bus.protocol.BinaryData
import net.sylerio.zetr.bus.protocol.C2nEndpoint

fun main() {
    initCrypto()
    val host = System.getProperty("zetr.node.host") ?: InetAddress.getLoopbackAddress().hostAddress
    val dir = File(System.getProperty("zetr.node.dir") ?: File(System.getProperty("java.io.tmpdir"), "zetr-node").path)
    dir.mkdirs()
    val node = NodeServer(
        host = host,
        httpPort = System.getProperty("zetr.node.httpPort")?.toInt() ?: 0,
        tcpPort = System.getProperty("zetr.node.tcpPort")?.toInt() ?: 0,
        nodeSigningKey = loadOrCreateKey(File(dir, "node-signing-key.hex")),
    )
    runBlocking {
        val endpoints = node.start()
        val profileFile = File(dir, "node-profiles.json")
        profileFile.writeText(Json.encodeToString(JsonArray.serializer(), profileList(node, endpoints)))
        println("node principal ${node.nodePrincipalId.toHex()}")
        endpoints.forEach { println("listening ${it.transportProfileId} ${it.address}") }
        println("profiles written to ${profileFile.absolutePath}")
        // a fresh node has no members: its first invite makes the one who redeems it an authority
        val invite = node.services.admin.createInvite(
            node.nodePrincipalId, RightsTier.AUTHORITY, Clock.System.now().epochSeconds + INVITE_TTL_SEC, null, AdminAccessInviteUsage.ONE_TIME,
        )
        val inviteFile = File(dir, "invite-code.txt")
        inviteFile.writeText(invite.code + "\n")
        println("invite code ${invite.code} (one use, tier AUTHORITY), written to ${inviteFile.absolutePath}")
        awaitCancellation()
    }
}

private const val INVITE_TTL_SEC = 30L * 24 * 3600

/** The key is kept across starts, so profiles written earlier stay valid. */
private fun loadOrCreateKey(file: File): SigningSecretKey {
    if (file.exists()) return SigningSecretKey(BinaryData.fromHex(file.readText().trim()).toByteArray().asUByteArray())
    return SigningSecretKey.new().also { file.writeText(BinaryData.of(it.keyBytes).toHex()) }
}

/**
 * A list of the app's deployed node profiles: `name`, `endpointLabel` and `connectionProfile`
 * (the fields of ClientConnectionProfile; binary values in hex), one per endpoint.
 */
internal fun profileList(node: NodeServer, endpoints: List<C2nEndpoint>): JsonArray = buildJsonArray {
    endpoints.forEach { endpoint ->
        add(buildJsonObject {
            put("name", "local node (${endpoint.transportProfileId})")
            put("endpointLabel", endpoint.address)
            put("connectionProfile", buildJsonObject {
                put("transportProfileId", endpoint.transportProfileId)
                put("endpointAddress", endpoint.address)
                put("expectedNodeSigningKey", BinaryData.of(node.nodeSigningKey.verifyingKey.keyBytes).toHex())
                put("nodePrincipalId", node.nodePrincipalId.toHex())
            })
        })
    }
}
