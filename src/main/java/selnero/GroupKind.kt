/*
 * Two-valued enum naming the kinds a group can be.
 */
package selnero

import kotlinx.serialization.Serializable

/**
 * Entries serialize by name, so renaming one changes the encoded form.
 */
@Serializable
enum class GroupKind {
    GROUP,
    DIRECT,
}
