/*
 * IllegalStateException subtype carrying a message and an optional WireError, null by default.
 */
package net.sylerio.zetr.bus.protocol

class C2nProtocolException(
    message: String,
    val wireError: WireError? = null,
) : IllegalStateException(message)
