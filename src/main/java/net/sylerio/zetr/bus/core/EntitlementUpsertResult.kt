package net.sylerio.zetr.bus.core

/** Result of replacement policy application. */
enum class EntitlementUpsertResult {
    INSERTED,
    UPDATED,
    /**
     * Nothing is stored because the incoming version was not newer.
     */
    IGNORED_OLDER_OR_EQUAL_VERSION,
    REJECTED_VERSION_HASH_CONFLICT,
}
