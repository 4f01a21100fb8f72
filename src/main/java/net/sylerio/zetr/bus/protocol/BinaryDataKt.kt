/*
 * Extension helpers that wrap signed or unsigned byte arrays as BinaryData.
 */
@file:JvmName("BinaryDataKt")

package net.sylerio.zetr.bus.protocol

fun ByteArray.toBinaryData() = BinaryData(this)
fun UByteArray.toBinaryData() = BinaryData(ByteArray(size) { this[it].toByte() })
