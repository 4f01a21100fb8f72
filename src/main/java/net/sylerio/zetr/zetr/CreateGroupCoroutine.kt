/*
 * Runs the create-group callback with a visible in-flight flag. It clears any earlier error first,
 * then catches anything the callback throws and turns it into a message in createError, and
 * finally lowers the flag.
 */
package net.sylerio.zetr.zetr

internal suspend fun createGroupCoroutine(
    createInFlight: androidx.compose.runtime.MutableState<Boolean>,
    createError: androidx.compose.runtime.MutableState<String?>,
    draft: NewGroupDraft,
    onCreateGroup: suspend (NewGroupDraft) -> Unit
) {
    createInFlight.value = true
    createError.value = null
    val result = runCatching {
        traceHomeUi("create-group ui-job-start contacts=${draft.contacts.size}")
        traceHomeUi("create-group click contacts=${draft.contacts.joinToString { it.displayName }}")
        onCreateGroup(draft)
    }
    result.onFailure { error ->
        createError.value = error.message ?: "Group could not be created."
        traceHomeUi("create-group callback-failed error=${error.message}")
    }
    traceHomeUi("create-group ui-job-end")
    createInFlight.value = false
}
