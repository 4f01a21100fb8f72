package selnero

import net.sylerio.mp_tools.decodeBase64Url
import net.sylerio.mp_tools.encodeToBase64Url
import net.sylerio.zetr.bus.protocol.BinaryData
import net.sylerio.zetr.bus.protocol.WireCodec

/**
 * Base address of shareable invite links; the invite code travels in the
 * `c` query parameter.
 */
internal const val ZCHAT_INVITE_BASE_URL = "https://zchat.example/invite"

/** Base64url over [ContactInvite]'s compact wire envelope. */
fun ContactInvite.toInviteCode(): String =
    WireCodec.pack(ContactInvite.serializer(), this).toByteArray()
        .encodeToBase64Url()

/** Decode a code produced by [toInviteCode]; null => malformed code. */
fun parseInviteCode(code: String): ContactInvite? = runCatching {
    // This return exits parseInviteCode itself, because runCatching is inline; blank codes skip
    // decoding.
    if (code.isBlank()) return null
    // Bad base64 or a bad envelope throws here, and runCatching turns that into null.
    val bytes = BinaryData.of(code.decodeBase64Url())
    WireCodec.unpack(ContactInvite.serializer(), bytes)
}.getOrNull()

/** The shareable link; carries the code [toInviteCode] yields in the `?c=` parameter. */
fun ContactInvite.toInviteUrl(): String = "$ZCHAT_INVITE_BASE_URL?c=${toInviteCode()}"

/** Extract the invite from a shared link; null => malformed/foreign URL. */
fun parseInviteUrl(url: String): ContactInvite? = runCatching {
    // A URL without `?c=` passes through whole, so a bare code also parses. Otherwise the code
    // runs up to the next `&`.
    val code = url.substringAfter("?c=").substringBefore("&")
    parseInviteCode(code)
}.getOrNull()
