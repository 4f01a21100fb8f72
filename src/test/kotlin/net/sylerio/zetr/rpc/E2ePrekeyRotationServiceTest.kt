/*
 * Checks that E2ePrekeyRotationService publishes a new signed prekey bundle only when none is
 * usable, and prunes stored private prekeys only after an accepted publish and only once they are
 * past the decrypt retention. The store is seeded with two prekeys that expired 5 s and 15 s ago.
 * With a 10 s retention the first is kept and the second is pruned.
 */
package net.sylerio.zetr.rpc

import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlin.time.Clock
import kotlinx.coroutines.runBlocking
import net.sylerio.crypto2.DecryptingSecretKey
import net.sylerio.crypto2.SigningSecretKey
import net.sylerio.crypto2.initCrypto
import net.sylerio.zetr.bus.protocol.BinaryData
import net.sylerio.zetr.bus.protocol.E2ePrekeyBundle
import net.sylerio.zetr.bus.protocol.PrincipalId
import org.junit.Test

class E2ePrekeyRotationServiceTest {
    init {
        initCrypto()
    }

    /**
     * Accepted bundles are put first in the list; get filters by owner and ignores includeExpired.
     */
    private class Directory(val accept: Boolean) : E2ePrekeyDirectoryGateway {
        val bundles = mutableListOf<E2ePrekeyBundle>()
        override suspend fun put(bundle: E2ePrekeyBundle) =
            E2ePrekeyPutResult(accept).also { if (accept) bundles.add(0, bundle) }
        override suspend fun get(owner: PrincipalId, includeExpired: Boolean) =
            bundles.filter { it.ownerPrincipalId == owner }
    }

    /**
     * Keys live 60 s, rotation starts 1 s before expiry, and private keys are kept 10 s past
     * expiry.
     */
    private val config = E2ePrekeyRotationConfig(keyTtlMs = 60_000, rotateBeforeExpiryMs = 1_000, privatePrekeyRetentionMs = 10_000)
    private val now = Clock.System.now().toEpochMilliseconds()
    private val store = InMemoryE2eSignedPrekeyStore()
    private val kept = BinaryData.fromUtf8("expired 5 s ago")
    private val gone = BinaryData.fromUtf8("expired 15 s ago")

    /**
     * The seeded keys go into the shared store before the service is built, so ids() sees them.
     */
    private fun rotation(directory: Directory) = runBlocking {
        store.put(kept, DecryptingSecretKey.new(), now - 20_000, now - 5_000)
        store.put(gone, DecryptingSecretKey.new(), now - 40_000, now - 15_000)
        E2ePrekeyRotationService(SigningSecretKey.new(), null, directory, store, config)
    }

    private fun ids() = runBlocking { store.listRecords().map { it.prekeyId }.toSet() }

    @Test
    fun rotationPublishesWhenNoBundleIsUsableAndPrunesOnlyKeysPastDecryptRetention() = runBlocking {
        val directory = Directory(accept = true)
        val service = rotation(directory)
        assertTrue(service.rotateOnce())
        // The just-published bundle is still usable, so a second rotation does nothing and returns
        // false.
        assertFalse(service.rotateOnce())
        assertEquals(setOf(directory.bundles.single().signedPrekeyId, kept), ids())
    }

    @Test
    fun aRejectedBundleLeavesTheStoredKeysUnpruned() = runBlocking {
        val service = rotation(Directory(accept = false))
        assertFalse(service.rotateOnce())
        // Two seeded keys plus the one generated for the rejected bundle make 3.
        assertEquals(3, ids().size)
        assertTrue(gone in ids())
    }
}
