// Stand-in for the base64url extension functions from the maker's net.sylerio.mp_tools library. It
// was written from this project's callers: ContactInviteCodec.kt, GroupDraftsRepository.kt,
// GroupIdStateSave.kt and GroupIdStateRestore.kt. It is not the original source. The plain
// function forms are in Base64UrlFunctions.kt. A separate JvmName keeps their JVM signatures
// apart.
@file:JvmName("Base64UrlExtensionsKt")

package net.sylerio.mp_tools

/** URL-safe base64 ('-' and '_' instead of '+' and '/'), padded with '='. For example, 01 02 03 gives "AQID". */
fun ByteArray.encodeToBase64Url(): String = base64UrlEncode(this)

/** Reads URL-safe base64, padded or not. Throws IllegalArgumentException on bad input. */
fun String.decodeBase64Url(): ByteArray = base64UrlDecode(this)
