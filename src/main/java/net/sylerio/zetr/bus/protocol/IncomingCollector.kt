/*
 * Wraps a downstream flow collector so that each inbound block is opened as an end-to-end envelope
 * and passed on with its plaintext payload. For each block, emit decodes the envelope and tries
 * the session's cached inbound keys in order. If none opens it and the key resolver supports
 * handshakes, it derives a key from the envelope's handshake fields, installs it as the negotiated
 * session key and retries. Blocks that fail are passed through or dropped according to
 * strictInboundOnly. Opened blocks are checked for replays and rotation control frames before
 * being emitted, and yield calls between steps let other coroutines run and cancellation take
 * effect.
 */
package net.sylerio.zetr.bus.protocol

import kotlinx.coroutines.yield
import kotlinx.coroutines.flow.FlowCollector

/**
 * Opens inbound E2E envelopes and forwards the decrypted blocks; blocks that can't be opened
 * are dropped or passed through unchanged depending on `strictInboundOnly`.
 */
internal class IncomingCollector(
    private val session: ProtectedClientSession,
    private val collector: FlowCollector<DeliveredClientBlock>,
) : FlowCollector<DeliveredClientBlock> {
    override suspend fun emit(value: DeliveredClientBlock) {
        // Only the first 8 hex characters of the sender and block id are used, as short labels in
        // trace lines.
        val sender = value.block.from.toHex().take(8)
        val blockId = value.blockId.toHex().take(8)
        session.trace("inbound block=$blockId sender=$sender port=${value.block.port} fromPort=${value.block.fromPort}")
        yield()
        val envelope = E2eEnvelopeCodec.decodeEnvelope(value.block.payload)
        yield()
        if (envelope == null) {
            session.trace("inbound block=$blockId drop=no-envelope strictInboundOnly=${session.config.strictInboundOnly}")
            if (!session.config.strictInboundOnly) {
                collector.emit(value)
            }
            return
        }

        var decrypted: BinaryData? = null
        var usedSharedKey: E2eSessionSharedKey? = null
        // This is a var because it is re-resolved after a handshake key is installed, so the later
        // lookup and trace counts see the new key set.
        var inboundKeys = session.resolveInboundKeys(value.block.from)
        // The first key that opens the payload wins, so the order returned by resolveInboundKeys
        // sets priority; an empty list goes straight to the handshake path.
        for (sharedKey in inboundKeys) {
            yield()
            decrypted = E2eEnvelopeCodec.open(
                payload = value.block.payload,
                block = value.block,
                myId = PrincipalId(session.clientId.value),
                sharedKey = sharedKey.sharedKey,
            )
            if (decrypted != null) {
                usedSharedKey = sharedKey
                yield()
                break
            }
        }

        // This is non-null only when a cached key worked, so the handshake runs only after every
        // cached key has failed.
        var fallbackSharedKey = usedSharedKey?.sharedKey

        if (fallbackSharedKey == null && session.keyResolver is E2eAdvancedKeyResolver) {
            val senderEphemeral = envelope.senderEphemeralPublic
            val prekeyId = envelope.recipientPrekeyId
            if (senderEphemeral != null && prekeyId != null) {
                session.trace(
                    "inbound block=$blockId cached-keys-failed=${inboundKeys.size} trying-handshake prekeyId=${prekeyId.toHex().take(8)}",
                )
                yield()
                fallbackSharedKey = session.keyResolver.resolveForInboundHandshake(
                    sender = value.block.from,
                    senderEphemeralPublic = senderEphemeral,
                    recipientPrekeyId = prekeyId,
                    recipientPrekeyClaimId = envelope.recipientPrekeyClaimId,
                    wrappedSharedKey = envelope.wrappedSharedKey,
                )
                yield()
                session.trace("inbound block=$blockId handshake-result=${if (fallbackSharedKey != null) "ok" else "null"}")
                // Example: with now=1000 and oldKeyRetainSec=600, the previous key is kept until
                // 1600. If the installed key is not found in the re-resolved list, usedSharedKey
                // stays null.
                if (fallbackSharedKey != null && session.sessionResolver != null) {
                    val now = nowSec()
                    session.sessionResolver.installNegotiatedSessionKey(
                        remote = value.block.from,
                        sharedKey = fallbackSharedKey,
                        generatedAtSec = now,
                        retainPreviousUntilSec = now + session.rotationConfig.oldKeyRetainSec,
                    )
                    inboundKeys = session.resolveInboundKeys(value.block.from)
                    usedSharedKey = inboundKeys
                        .firstOrNull { it.sharedKey == fallbackSharedKey }
                }
            } else {
                session.trace(
                    "inbound block=$blockId cached-keys-failed=${inboundKeys.size} no-handshake-params senderEph=${senderEphemeral != null} prekeyId=${prekeyId != null}",
                )
            }
        }
        // This is reached only with a handshake-derived key, because a cached key that succeeded
        // has already set decrypted.
        if (decrypted == null && fallbackSharedKey != null) {
            yield()
            decrypted = E2eEnvelopeCodec.open(
                payload = value.block.payload,
                block = value.block,
                myId = PrincipalId(session.clientId.value),
                sharedKey = fallbackSharedKey,
            )
            yield()
            if (decrypted == null) {
                session.trace("inbound block=$blockId drop=decrypt-failed-with-shared-key")
            }
        }

        if (decrypted == null) {
            if (!session.config.strictInboundOnly) {
                collector.emit(value)
                return
            }
            session.trace("inbound block=$blockId drop=decrypt-failed strictInboundOnly=true cached=${inboundKeys.size} sharedKey=${fallbackSharedKey != null}")
            return
        }

        // markInboundReplaySeen returning true means the envelope was already seen, so the block
        // is dropped; the check runs only after successful decryption.
        if (session.config.rejectInboundReplays && session.markInboundReplaySeen(envelope)) {
            session.trace("inbound block=$blockId drop=replay")
            return
        }

        // Rotation handling needs usedSharedKey, so a handshake key obtained without a
        // sessionResolver skips this check and is delivered as app payload.
        if (usedSharedKey != null && session.handleRotationControlInbound(value.block.from, decrypted, envelope, usedSharedKey)) {
            // Control frames are consumed by protocol logic and not exposed as regular app payload.
            session.trace("inbound block=$blockId rotation-control")
            return
        }
        yield()

        session.trace("inbound block=$blockId accepted")
        // Only the payload is replaced with the plaintext; all other block and delivery fields are
        // copied unchanged.
        collector.emit(
            value.copy(
                block = value.block.copy(payload = decrypted),
            ),
        )
    }
}
