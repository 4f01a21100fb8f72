/*
 * Possible outcomes of AccessInviteStore.upsert for a single invite record.
 */
package net.sylerio.zetr.bus.core

enum class AccessInviteUpsertResult {
    INSERTED,
    UPDATED,
    IGNORED_OLDER_OR_EQUAL_VERSION,
    REJECTED_VERSION_HASH_CONFLICT,
}
