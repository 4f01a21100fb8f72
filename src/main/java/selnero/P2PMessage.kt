/*
 * Serializable package wrapping one message body, tagged with serial name mp2p.
 */
package selnero

import net.sylerio.bipack.Extendable
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@SerialName("mp2p")
@Serializable
@Extendable
class P2PMessage(val body: MessageBody) : ZePackage()
