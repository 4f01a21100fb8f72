// Stand-in for the plain base64url functions from the maker's net.sylerio.mp_tools library. It was
// written from this project's callers: WebSocketC2nByteConnection.kt and MessengerSyncService.2.kt.
// It is not the original source. The extension forms are in Base64UrlExtensions.kt.
@file:JvmName("Base64UrlFunctionsKt")

package net.sylerio.mp_tools

import java.util.Base64

/** URL-safe base64 ('-' and '_' instead of '+' and '/'), padded with '='. For example, 01 02 03 gives "AQID". */
fun encodeToBase64Url(bytes: ByteArray): String = base64UrlEncode(bytes)

/** Reads URL-safe base64, padded or not. Throws IllegalArgumentException on bad input. */
fun decodeBase64Url(text: String): ByteArray = base64UrlDecode(text)

internal fun base64UrlEncode(bytes: ByteArray): String = Base64.getUrlEncoder().encodeToString(bytes)

// The JDK URL decoder accepts text with or without '=' padding. It rejects '+', '/', whitespace,
// wrong padding and a dangling single character.
internal fun base64UrlDecode(text: String): ByteArray = Base64.getUrlDecoder().decode(text)
