package net.sylerio.zetr.zetr

import java.io.File
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * The system property naming the JSON file of the deployed nodes (a list of
 * [DeployedNetworkNodeProfile]), such as the node-profiles.json a node writes.
 */
const val NODE_PROFILES_PROPERTY = "zetr.node.profiles"

private val NODE_PROFILES_JSON = Json { ignoreUnknownKeys = true }

/**
 * Read from the file [NODE_PROFILES_PROPERTY] names on each use; no setting or an unreadable file
 * gives no nodes.
 */
val DEPLOYED_NETWORK_NODE_PROFILES: List<DeployedNetworkNodeProfile>
    get() = runCatching {
        val file = File(System.getProperty(NODE_PROFILES_PROPERTY) ?: return emptyList())
        NODE_PROFILES_JSON.decodeFromString(ListSerializer(DeployedNetworkNodeProfile.serializer()), file.readText())
    }.getOrDefault(emptyList())
