/*
 * Checks that a ContactInvite with a server code survives encoding as a code and as a URL.
 * parseInviteUrl ignores an added query parameter and also accepts a bare code. Empty or malformed
 * input gives null instead of throwing.
 */
package selnero

import net.sylerio.crypto2.initCrypto
import net.sylerio.zetr.bus.protocol.BinaryData
import net.sylerio.zetr.bus.protocol.PrincipalId
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class InviteCodecTest {
    init { initCrypto() }

    private val invite = ContactInvite(
        InvitePayload(listOf(Contact(PrincipalId(BinaryData.random(32)), "Ann"))),
        serverCode = "srv-1",
    )

    @Test
    fun codeAndUrlRoundTrip() {
        assertEquals(invite, parseInviteCode(invite.toInviteCode()))
        val url = invite.toInviteUrl()
        assertEquals(invite, parseInviteUrl("$url&utm=x"))
        // A bare code passes through parseInviteUrl too.
        assertEquals(invite, parseInviteUrl(invite.toInviteCode()))
    }

    @Test
    fun malformedCodesAreRefused() {
        assertNull(parseInviteCode(""))
        assertNull(parseInviteCode("!!not base64!!"))
        // A code that is not an invite gives null, whether alone or inside an invite URL.
        assertNull(parseInviteCode("AQID"))
        assertNull(parseInviteUrl("https://zchat.example/invite?c=AQID"))
    }
}
