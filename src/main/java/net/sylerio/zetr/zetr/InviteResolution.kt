package net.sylerio.zetr.zetr

/**
 * Resolves [inviteCode] to contact list entries for the principal of [session].
 */
internal suspend fun resolveInviteForSession(
    inviteCode: String,
    session: AuthenticatedSession,
): InviteContactResolution =
    resolveInviteContacts(
        inviteCode,
        session.principalId,
    )
