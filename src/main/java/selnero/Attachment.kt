package selnero

import kotlinx.serialization.Serializable

/** What a message's attached file is: its MIME type and an optional caption. */
@Serializable
data class Attachment(
    val mimeType: String,
    val caption: String? = null,
)
