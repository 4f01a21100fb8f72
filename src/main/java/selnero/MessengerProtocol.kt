package selnero

/**
 * Fixed ports and metadata keys used by the direct messenger.
 */
object MessengerProtocol {
    /**
     * Senders send from port 410 to peers listening on 411; both ends must use the same values.
     */
    const val OUTBOUND_FROM_PORT: Short = 410
    const val INBOUND_PORT: Short = 411

    /**
     * These keys appear in wire metadata, so renaming one breaks exchange with peers using the old
     * string.
     */
    const val META_GROUP_ID = "messenger.group_id"
    const val META_GROUP_TITLE = "messenger.group_title"
    const val META_GROUP_MEMBERS = "messenger.group_members"
    const val META_SENDER_DISPLAY_NAME = "messenger.sender_display_name"

    /** Key of the peer display name hint stored in a group's extension data. */
    const val EXT_DIRECT_PEER_DISPLAY_NAME_HINT = "messenger.direct.peer_display_name_hint"
}
