package net.sylerio.zetr.rpc

import kotlinx.serialization.internal.IntSerializer
import kotlinx.serialization.internal.StringSerializer
import kotlinx.serialization.serializer

val cmdTest = Command<Int,String,Int>(100,IntSerializer, StringSerializer, IntSerializer)

/**
 * Serializers are resolved from the reified types, so C, A and R must be serializable.
 */
internal inline fun <reified C: Any, reified A: Any, reified R: Any> rpcCommand(commandId:C): Command<C,A,R>
    = Command(commandId,serializer<C>(), serializer<A>(), serializer<R>())
