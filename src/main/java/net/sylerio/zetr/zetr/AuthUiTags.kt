/*
 * Gathers fixed string identifiers in one object for the screens, fields, buttons and menu items
 * of the auth, waiting, home, group and room views. Because each is a `const val`, its value is
 * inlined wherever it is referenced, and changing a value changes it at every use.
 */
package net.sylerio.zetr.zetr

object AuthUiTags {
    /**
     * Values are snake_case and all distinct within this object; a duplicate value would make two
     * constants compare equal.
     */
    const val segmentLogin = "segment_login"
    const val segmentRegister = "segment_register"
    const val recoverLogin = "recover_login"
    const val recoverPassword = "recover_password"
    const val loginButton = "login_button"
    const val logoutButton = "logout_button"
    const val registerLogin = "register_login"
    const val registerPassword = "register_password"
    const val registerPasswordRepeat = "register_password_repeat"
    const val registerButton = "register_button"
    /**
     * The property is named status, but its value carries an auth_ prefix, so match on the value,
     * not the name.
     */
    const val status = "auth_status"
    const val authScreen = "auth_screen"
    const val waitingScreen = "waiting_screen"
    const val homeScreen = "home_screen"
    const val waitingMessage = "waiting_message"
    const val homeConnection = "home_connection"
    const val homeSyncNotice = "home_sync_notice"
    /**
     * Unlike the nearby home entries, this value has no home_ prefix.
     */
    const val connectedNode = "connected_node"
    const val groupsSearchField = "groups_search_field"
    const val groupsSearchButton = "groups_search_button"
    const val groupsCreateButton = "groups_create_button"
    const val newGroupScreen = "new_group_screen"
    const val newGroupName = "new_group_name"
    const val newGroupAddContact = "new_group_add_contact"
    const val newGroupInviteField = "new_group_invite_field"
    const val newGroupInviteToggle = "new_group_invite_toggle"
    const val newGroupContactDialogClose = "new_group_contact_dialog_close"
    const val newGroupContactDialogBack = "new_group_contact_dialog_back"
    const val homeMenuButton = "home_menu_button"
    const val homeInfoMenuItem = "home_info_menu_item"
    const val homeClearSelfStoreMenuItem = "home_clear_self_store_menu_item"
    const val homeDetailBackButton = "home_detail_back_button"
    const val inviteCode = "invite_code"
    const val roomTimeline = "room_timeline"
    const val roomComposerField = "room_composer_field"
    const val roomSendButton = "room_send_button"
}
