package net.sylerio.zetr.bus.protocol

/**
 * How C2N frame bytes are represented on WebSocket transport.
 */
enum class C2nWebSocketMode {
    /** Send/receive raw bytes as WebSocket binary frames. */
    BINARY,

    /** Send/receive frame bytes as base64 text frames. */
    TEXT_BASE64,
}
