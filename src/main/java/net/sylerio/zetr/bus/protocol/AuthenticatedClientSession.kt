package net.sylerio.zetr.bus.protocol

import net.sylerio.crypto2.SigningSecretKey

/**
 * Client session that carries an authenticated identity.
 */
interface AuthenticatedClientSession : ClientSession {
    /** Principal the session is authenticated as. */
    val authenticationPrincipalId: PrincipalId

    /** Signing key of the authenticated principal. */
    val authenticationSigningKey: SigningSecretKey
}
