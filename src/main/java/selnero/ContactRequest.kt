/*
 * Serializable package, tagged "crq" when polymorphically serialized, carrying a list of principal
 * IDs.
 */
package selnero

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import net.sylerio.zetr.bus.protocol.PrincipalId

@SerialName("crq")
@Serializable
class ContactRequest(val principalIds: List<PrincipalId>): ZePackage()
