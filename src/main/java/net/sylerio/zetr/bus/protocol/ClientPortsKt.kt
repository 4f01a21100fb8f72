/*
 * Session extension that opens a port through SessionPortManagers, with a null port and an
 * unlimited queue by default.
 */
@file:JvmName("ClientPortsKt")

package net.sylerio.zetr.bus.protocol

import kotlinx.coroutines.channels.Channel

suspend fun ClientSession.open(port: UShort? = null, queueCapacity: Int = Channel.UNLIMITED): ClientPortConnection =
    SessionPortManagers.open(this, port, queueCapacity)
