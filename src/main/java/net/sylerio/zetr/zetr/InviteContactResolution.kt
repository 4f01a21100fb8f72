/*
 * Contacts resolved for an invite, with an error message that defaults to null.
 */
package net.sylerio.zetr.zetr

import selnero.Contact

data class InviteContactResolution(
    val contacts: List<Contact>,
    val errorMessage: String? = null,
)
