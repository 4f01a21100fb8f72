/*
 * Exception identified by a string code; its message is `text`, which by default is the code
 * prefixed with "RemoteException:".
 */
package net.sylerio.zetr.rpc

import net.sylerio.zetr.bus.protocol.BinaryData

open class RemoteException(
    val code: String,
    val text: String? = "RemoteException:" + code,
    val extraData: BinaryData? = null,
    val reason: Throwable? = null,
) : Exception(text)
