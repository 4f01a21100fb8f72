/*
 * Traces an accepted incoming block and bumps the messenger version without reading the block.
 */
package net.sylerio.zetr.zetr

import net.sylerio.zetr.bus.protocol.DeliveredClientBlock

internal suspend fun ManagedMessengerClientAppSession.incomingLoopAccepted(block: DeliveredClientBlock) {
    trace("incoming-loop accepted")
    bumpMessengerVersion()
}
