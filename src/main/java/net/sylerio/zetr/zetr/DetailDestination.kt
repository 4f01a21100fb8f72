/*
 * Sealed set of detail targets: a new group, an existing group's summary, or info.
 */
package net.sylerio.zetr.zetr

sealed interface DetailDestination {
    data object NewGroup : DetailDestination

    data class Group(
        val summary: GroupSummary,
    ) : DetailDestination

    data object Info : DetailDestination
}
