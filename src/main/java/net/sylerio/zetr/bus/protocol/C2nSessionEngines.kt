/*
 * Turns a connection's incoming flow into a channel whose producer coroutine runs in the calling
 * scope.
 */
package net.sylerio.zetr.bus.protocol

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.flow.produceIn

internal fun CoroutineScope.incomingChannel(connection: C2nByteConnection): ReceiveChannel<BinaryData> =
    connection.incoming.produceIn(this)
