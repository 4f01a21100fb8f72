/*
 * Describes one RPC command by its id and bipack serializers for the id, the arguments and the
 * result. To make a call, serializeCall packs the arguments and wraps them in an Invocation
 * together with the packed id and a serial the caller supplies, then packs that Invocation. The
 * receiving side decodes the arguments with deserializeArgs and packs its answer with
 * serializeResult. An answer comes back as a Result that carries a serial. deserializeResult
 * either decodes an Ok payload or turns an Error into a thrown RemoteException.
 */
package net.sylerio.zetr.rpc

import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.serializer
import net.sylerio.bipack.BipackDecoder
import net.sylerio.bipack.BipackEncoder
import net.sylerio.bipack.Unsigned
import net.sylerio.zetr.bus.protocol.BinaryData
import net.sylerio.zetr.bus.protocol.BinaryDataSerializer
import net.sylerio.zetr.bus.protocol.toBinaryData

val cmdTest = Command<Int,String,Int>(100,Int.serializer(), String.serializer(), Int.serializer())

/**
 * Builds a Command whose three serializers come from the reified type arguments, so only the id
 * value has to be passed.
 */
internal inline fun <reified C: Any, reified A: Any, reified R: Any> rpcCommand(commandId:C): Command<C,A,R>
    = Command(commandId,serializer<C>(), serializer<A>(), serializer<R>())

class Command<C,A,R>(
    val id: C,
    val idSerializer: KSerializer<C>,
    val argsSerializer: KSerializer<A>,
    val resultSerializer: KSerializer<R>
) {

    // Encoded once, at construction, so every Invocation built by this command reuses the same id
    // bytes.
    val packedId: BinaryData = BipackEncoder.encode(idSerializer, id).toBinaryData()

    fun serializeCall(serial: UInt, args: A): BinaryData {
        val payload = BipackEncoder.encode(argsSerializer, args).toBinaryData()
        val inv = Invocation(packedId, serial, payload)
        return BipackEncoder.encode(Invocation.serializer(), inv).toBinaryData()
    }

    fun deserializeArgs(data: BinaryData): A {
        return BipackDecoder.decode(argsSerializer, data.unsafeByteArray)
    }

    // An Error throws RemoteException with its code, text and extra data, so callers only ever get
    // a decoded value back.
    fun deserializeResult(r: Result): R {
        return when(r) {
            is Result.Error -> throw RemoteException(r.code, r.text, r.extraPackedData)
            is Result.Ok -> {
                BipackDecoder.decode(resultSerializer, r.packedResult.unsafeByteArray)
            }
        }
    }

    fun serializeResult(result: R): BinaryData {
        return BipackEncoder.encode(resultSerializer, result).toBinaryData()
    }

    @Serializable
    data class Invocation(
        @Serializable(BinaryDataSerializer::class)
        val packedCommandId: BinaryData,
        @Unsigned
        val serial: UInt,
        @Serializable(BinaryDataSerializer::class)
        val packedArgs: BinaryData
    )

    @Serializable
    sealed class Result {
        abstract val toSerial: UInt

        @Serializable
        data class Error(
            @Unsigned
            override val toSerial: UInt,
            val code: String,
            val text: String? = null,
            @Serializable(BinaryDataSerializer::class)
            val extraPackedData: BinaryData? = null
        ): Result()

        @Serializable
        data class Ok(
            @Unsigned
            override val toSerial: UInt,
            @Serializable(BinaryDataSerializer::class)
            val packedResult: BinaryData
        ): Result()
    }

}
