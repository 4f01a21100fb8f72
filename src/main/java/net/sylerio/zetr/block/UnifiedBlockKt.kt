/*
 * Reads a ClientBlock's payload as a unified block or message, passing the key ring through to
 * UnifiedBlock's decoders.
 */
package net.sylerio.zetr.block

import net.sylerio.crypto2.UniversalRing
import net.sylerio.zetr.bus.protocol.ClientBlock

fun ClientBlock.getUnifiedBlock(keyRing: UniversalRing = UniversalRing.EMPTY) =
    UnifiedBlock.decode(payload, keyRing)

fun ClientBlock.getUnifiedMessage(keyRing: UniversalRing = UniversalRing.EMPTY) =
    UnifiedBlock.decodeMessage(payload, keyRing)
