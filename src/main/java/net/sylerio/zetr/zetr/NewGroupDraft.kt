/*
 * Holds an optional group name, the chosen contacts and invite codes.
 */
package net.sylerio.zetr.zetr

import selnero.Contact

internal data class NewGroupDraft(
    val name: String?,
    val contacts: List<Contact>,
    val inviteCodes: List<String>,
)
