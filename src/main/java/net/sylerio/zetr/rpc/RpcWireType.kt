/*
 * Maps the tag byte at the front of each RPC payload to a plain or signed body.
 */
package net.sylerio.zetr.rpc

enum class RpcWireType(val code: Byte) {
    PLAIN(0),
    SIGNED(1);

    companion object {
        fun fromCode(code: Byte): RpcWireType = when (code) {
            PLAIN.code -> PLAIN
            SIGNED.code -> SIGNED
            else -> throw IllegalArgumentException("unknown rpc wire type: $code")
        }
    }
}
