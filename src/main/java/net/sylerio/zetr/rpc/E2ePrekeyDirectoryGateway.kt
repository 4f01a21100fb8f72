/*
 * Suspending directory contract that stores one prekey bundle and lists an owner's bundles, with
 * expired ones filtered by flag.
 */
package net.sylerio.zetr.rpc

import net.sylerio.zetr.bus.protocol.E2ePrekeyBundle
import net.sylerio.zetr.bus.protocol.PrincipalId

interface E2ePrekeyDirectoryGateway {
    suspend fun put(bundle: E2ePrekeyBundle): E2ePrekeyPutResult
    suspend fun get(owner: PrincipalId, includeExpired: Boolean): List<E2ePrekeyBundle>
}
