package net.sylerio.zetr.rpc

import kotlinx.serialization.builtins.serializer
import net.sylerio.mp_tools.encodeToBase64Url
import selnero.GroupId

private const val SLOT_PREFIX = "group."

/**
 * Per-group draft repository backed by [PersonalSelfStore]. Each group's draft is
 * stored separately under namespace `selnero.drafts`, keyed by the group id.
 * Saving blank text deletes the stored draft.
 */
class GroupDraftsRepository(private val store: PersonalSelfStore) {

    private companion object {
        /**
         * Changing the namespace or prefix orphans drafts already saved under the old keys.
         */
        const val NAMESPACE = "selnero.drafts"
    }

    suspend fun loadDraft(groupId: GroupId): String? =
        store.load(NAMESPACE, slot(groupId), String.serializer())

    suspend fun saveDraft(groupId: GroupId, text: String) {
        if (text.isBlank()) {
            store.delete(NAMESPACE, slot(groupId))
        } else {
            store.save(NAMESPACE, slot(groupId), text, String.serializer())
        }
    }

    /**
     * Base64url keeps the key free of '/' and '+'; for id bytes 01 02 03 the slot is group.AQID.
     */
    private fun slot(groupId: GroupId): String =
        SLOT_PREFIX + groupId.value.toByteArray().encodeToBase64Url()
}
