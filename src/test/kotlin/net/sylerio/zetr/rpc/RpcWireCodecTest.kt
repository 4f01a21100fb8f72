/*
 * Checks that RpcWireCodec round-trips invocations and results, both plain and signed, using the
 * vault alias check command as the sample. invocation() serializes a call with the command, then
 * decodes those bytes back into a Command.Invocation with Bipack. The codec encodes that
 * structured form. Decoding a signed message reports signers only where a signature verifies.
 */
package net.sylerio.zetr.rpc

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue
import net.sylerio.bipack.BipackDecoder
import net.sylerio.crypto2.SigningSecretKey
import net.sylerio.crypto2.initCrypto
import net.sylerio.zetr.bus.protocol.BinaryData
import net.sylerio.zetr.bus.protocol.PrincipalId

class RpcWireCodecTest {
    init { initCrypto() }

    private val cmd = VaultRpc.checkAliasAvailability
    private val args = AliasAvailabilityCheckRequest("alice", "zetr")

    /**
     * serializeCall produces packed bytes. Decoding them yields the Invocation object that
     * encodeInvocation takes.
     */
    private fun invocation(serial: UInt): Command.Invocation =
        BipackDecoder.decode(Command.Invocation.serializer(), cmd.serializeCall(serial, args).toByteArray())

    @Test
    fun plainInvocationAndResultRoundTrip() {
        val decoded = RpcWireCodec.decodeInvocation(RpcWireCodec.encodeInvocation(invocation(7u)))
        assertEquals(RpcWireType.PLAIN, decoded.wireType)
        // With no signing keys the message is PLAIN and names no signer.
        assertTrue(decoded.signedById.isEmpty())
        assertEquals(cmd.packedId, decoded.body.packedCommandId)
        assertEquals(7u, decoded.body.serial)
        assertEquals(args, cmd.deserializeArgs(decoded.body.packedArgs))

        val ok = Command.Result.Ok(7u, cmd.serializeResult(AliasAvailabilityCheckResult(true)))
        val result = RpcWireCodec.decodeResult(RpcWireCodec.encodeResult(ok))
        assertEquals(AliasAvailabilityCheckResult(true), cmd.deserializeResult(result.body))

        // An Error result decodes without complaint at the codec level. Only deserializeResult
        // turns it into a RemoteException with the error code.
        val error = RpcWireCodec.decodeResult(RpcWireCodec.encodeResult(Command.Result.Error(7u, "not-found", "no alias")))
        val thrown = assertFailsWith<RemoteException> { cmd.deserializeResult(error.body) }
        assertEquals("not-found", thrown.code)
    }

    @Test
    fun signerIsReportedOnlyWhenItsSignatureVerifies() {
        val key = SigningSecretKey.new()
        val signer = PrincipalId(BinaryData.of(key.verifyingKey.keyBytes))
        // One key gives a signer set of one principal, built from that key's verifying key bytes.
        val wire = RpcWireCodec.encodeInvocation(invocation(1u), listOf(key))

        val decoded = RpcWireCodec.decodeInvocation(wire)
        assertEquals(RpcWireType.SIGNED, decoded.wireType)
        assertEquals(setOf(signer), decoded.signedById)
        assertEquals(args, cmd.deserializeArgs(decoded.body.packedArgs))

        // The last byte belongs to the signature: the message still decodes but has no signer.
        val bytes = wire.toByteArray().also { it[it.size - 1] = (it[it.size - 1].toInt() xor 1).toByte() }
        val forged = RpcWireCodec.decodeInvocation(BinaryData.of(bytes))
        // The wire type still reads SIGNED, so wireType alone does not show that a signature
        // verified.
        assertEquals(RpcWireType.SIGNED, forged.wireType)
        assertTrue(forged.signedById.isEmpty())

        // Results carry signers in the same way as invocations.
        val signedResult = RpcWireCodec.decodeResult(
            RpcWireCodec.encodeResult(Command.Result.Ok(1u, cmd.serializeResult(AliasAvailabilityCheckResult(false))), listOf(key)),
        )
        assertEquals(setOf(signer), signedResult.signedById)
        assertEquals(AliasAvailabilityCheckResult(false), cmd.deserializeResult(signedResult.body))
    }
}
