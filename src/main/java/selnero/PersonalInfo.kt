package selnero

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import net.sylerio.bipack.Extendable

/**
 * Serialized under the name "pinfo", so renaming the class leaves its serialized type name
 * unchanged.
 */
@Serializable
@Extendable
@SerialName("pinfo")
data class PersonalInfo(
    /**
     * Our chosen public name, e.g. public profile name.
     */
    val publicName: String,
    /**
     * Our contact book.
     */
    val contactBook: List<Contact>,
) : ZePackage()
