/*
 * Carries a list of contacts as a ZePackage, serialized under the name "cdata".
 */
package selnero

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("cdata")
class ContactData(
    val contacts: List<Contact>,
) : ZePackage()
