/*
 * Builds a deterministic channel id by joining tenant (or "-"), namespace, mode, sender, sorted
 * recipient values and delivery policy key with '|' and hashing the string with 64-bit FNV-1a; a
 * separate byte-level FNV-1a gives 8-byte binary digests.
 */
package net.sylerio.zetr.bus.core

import net.sylerio.zetr.bus.protocol.BinaryData
import net.sylerio.zetr.bus.protocol.ChannelId
import net.sylerio.zetr.bus.protocol.ClientId

/**
 * Resolver for bus-managed `channel_id`.
 *
 * Derives a deterministic channel id from sender, sorted recipients and send options.
 */
object BusManagedChannelResolver {
    fun resolveChannelId(
        senderId: BinaryData,
        recipientIds: Set<ClientId>,
        options: SendOptions,
    ): ChannelId {
        require(recipientIds.isNotEmpty()) { "recipientIds must not be empty" }

        // Sorting makes the id independent of set iteration order, so the same recipients always
        // yield the same channel.
        val canonicalRecipients = recipientIds.toList().sorted()
        val recipientsPart = canonicalRecipients.joinToString(",") { it.value.toString() }
        val canonical = buildString {
            append(options.tenantId ?: "-")
            append('|')
            append(options.namespace)
            append('|')
            append(options.mode.name)
            append('|')
            append(senderId)
            append('|')
            append(recipientsPart)
            append('|')
            append(options.deliveryPolicyKey)
        }

        // Hashes each UTF-16 char code rather than encoded bytes, so results can differ from
        // hashBinary on the same text.
        val digest = fnv1a64Hex(canonical)
        val channelId = "ch-$digest"
        return ChannelId(channelId)
    }

    /**
     * Produces deterministic 8-byte FNV-1a digest of [data].
     */
    fun hashBinary(data: BinaryData): BinaryData = fnv1a64(data)

    private fun fnv1a64(data: BinaryData): BinaryData {
        var hash = 0xcbf29ce484222325u.toLong()
        for (byte in data.toByteArray()) {
            hash = hash xor (byte.toLong() and 0xFF)
            hash *= 0x100000001b3
        }

        val out = ByteArray(8)
        // Writes the hash big-endian: the highest byte lands in out[0].
        for (i in 0 until 8) {
            out[7 - i] = (hash ushr (8 * i)).toByte()
        }
        return BinaryData.of(out)
    }

    private fun fnv1a64Hex(data: String): String {
        var hash = 0xcbf29ce484222325u.toLong()
        for (ch in data) {
            hash = hash xor ch.code.toLong()
            hash *= 0x100000001b3
        }
        // Unsigned hex without zero padding, so a hash below 2^60 gives fewer than 16 digits.
        return hash.toULong().toString(16)
    }
}
