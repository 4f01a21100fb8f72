/*
 * Converts a ZePackage to BinaryData and back through WireCodec, using the base ZePackage
 * serializer in both directions.
 */
@file:JvmName("ZePackageKt")

package selnero

import net.sylerio.zetr.bus.protocol.BinaryData
import net.sylerio.zetr.bus.protocol.WireCodec

fun ZePackage.pack(): BinaryData = WireCodec.pack(ZePackage.serializer(), this)

fun BinaryData.unpackZePackage(): ZePackage = WireCodec.unpack(ZePackage.serializer(), this)
