package net.sylerio.zetr.bus.protocol

/** A bus port number (0..65535). */
typealias Port = UShort
