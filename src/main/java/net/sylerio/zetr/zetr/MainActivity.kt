/*
 * Hosts the Compose UI and turns share intents into a pending file. onCreate sets up tracing and
 * the crash handler, handles the launching intent, then shows App with the invite URL from the
 * intent data. onNewIntent handles later intents the same way. An ACTION_SEND stream is read fully
 * into memory and published through the companion's pendingSharedFile flow.
 */
package net.sylerio.zetr.zetr

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.compose.ui.platform.ComposeView
import androidx.core.view.WindowCompat
import androidx.fragment.app.FragmentActivity
import kotlinx.coroutines.flow.MutableStateFlow
import net.sylerio.zetr.trace.ZetrTrace
import net.sylerio.zetr.trace.initAndroid

class MainActivity : FragmentActivity() {
    companion object {
        /** Non-null when a share intent delivered a file. */
        val pendingSharedFile = MutableStateFlow<PickedFile?>(null)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        WindowCompat.setDecorFitsSystemWindows(window, false)

        // This runs before handleShareIntent, which logs through ZetrTrace.
        ZetrTrace.initAndroid(filesDir)
        ZetrTrace.installCrashHandler()

        handleShareIntent(intent)

        val view = ComposeView(this)
        // The invite URL that started the app (a VIEW intent's data) prefills registration.
        val inviteUrl = intent?.data?.toString()
        view.setContent {
            App(services = rememberAndroidClientAuthPlatformServices(), inviteUrl = inviteUrl)
        }
        setContentView(view)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleShareIntent(intent)
    }

    private fun handleShareIntent(intent: Intent?) {
        if (intent == null || intent.action != Intent.ACTION_SEND) return
        val uri: Uri = intent.getParcelableExtra(Intent.EXTRA_STREAM) ?: return
        // When the resolver gives no type, it is guessed from the last path segment, or from an
        // empty name if there is none.
        val mime = contentResolver.getType(uri) ?: guessMimeType(uri.lastPathSegment ?: "")
        val name = contentResolver.query(uri, null, null, null, null)?.use { cursor ->
            if (cursor.moveToFirst()) {
                val idx = cursor.getColumnIndex(android.provider.OpenableColumns.DISPLAY_NAME)
                if (idx >= 0) cursor.getString(idx) else null
            } else null
        } ?: uri.lastPathSegment ?: "shared_file"
        // A failed or null read drops the share and leaves pendingSharedFile unchanged.
        val bytes = runCatching { contentResolver.openInputStream(uri)?.use { it.readBytes() } }.getOrNull() ?: return
        pendingSharedFile.value = PickedFile(name, mime, bytes.size.toLong(), bytes)
        ZetrTrace.log("share-intent", "received name=$name mimeType=$mime size=${bytes.size}")
    }
}
