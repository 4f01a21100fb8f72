/*
 * Declares the nine frame kinds, from handshake completion through to errors.
 */
package net.sylerio.zetr.bus.protocol

enum class C2nFrameType {
    HANDSHAKE_FINISHED,
    PUBLISH,
    PUBLISH_ACK,
    DELIVER,
    COMMIT,
    COMMIT_ACK,
    PING,
    PONG,
    ERROR,
}
