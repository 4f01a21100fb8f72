/*
 * Wraps Android's GetContent activity-result contract in a composable that returns a function to
 * open the picker. When content is picked, it is resolved to a display name, MIME type and full
 * byte array and passed to the callback. The callback gets null if the user cancels or the stream
 * cannot be opened.
 */
package net.sylerio.zetr.zetr

import android.net.Uri
import android.provider.OpenableColumns

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.platform.LocalContext

@Composable
fun rememberFilePicker(onFilePicked: (PickedFile?) -> Unit): () -> Unit {
    val context = LocalContext.current
    // Lets the launcher, registered once, call the latest callback instead of the one captured at
    // first composition.
    val currentOnFilePicked = rememberUpdatedState(onFilePicked)

    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
        if (uri == null) {
            currentOnFilePicked.value(null)
            return@rememberLauncherForActivityResult
        }
        val resolver = context.contentResolver
        // If the resolver reports no type, the type is guessed from the URI's last path segment.
        val mime = resolver.getType(uri) ?: guessMimeType(uri.lastPathSegment ?: "")

        // The name comes from the first row's DISPLAY_NAME column, then the last path segment,
        // then "file".
        val name = resolver.query(uri, null, null, null, null)?.use { cursor ->
            if (cursor.moveToFirst()) {
                val idx = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                if (idx >= 0) cursor.getString(idx) else null
            } else null
        } ?: uri.lastPathSegment ?: "file"

        // The whole content is read into memory, so size equals the byte count.
        val bytes = resolver.openInputStream(uri)?.use { it.readBytes() }
        if (bytes == null) {
            currentOnFilePicked.value(null)
            return@rememberLauncherForActivityResult
        }

        currentOnFilePicked.value(
            PickedFile(
                name = name,
                mimeType = mime,
                size = bytes.size.toLong(),
                data = bytes,
            )
        )
    }

    return { launcher.launch("*/*") }
}
