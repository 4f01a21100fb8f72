package net.sylerio.zetr.zetr

import android.webkit.MimeTypeMap

/**
 * The MIME type Android knows for the name's extension; application/octet-stream when it knows
 * none.
 */
internal fun guessMimeType(name: String): String =
    MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substringAfterLast('.', "").lowercase())
        ?: "application/octet-stream"
