// Stand-in for androidx.compose.ui.platform.ComposeView (Compose for Android, served as an AAR only;
// the Compose desktop jars used here have no Android views). It was written from this project's
// caller, MainActivity.kt. It is an android View that keeps the content set on it; a desktop Compose
// window or Compose's UI test API shows that content (content), which provides LocalContext as the
// real view's composition does, and LocalClipboardManager over the Android clipboard service.
package androidx.compose.ui.platform

import android.content.ClipData
import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.text.AnnotatedString

class ComposeView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : View(context, attrs, defStyleAttr) {
    private var kept: (@Composable () -> Unit)? = null

    /** The content last set, under LocalContext = this view's context. Shows nothing before setContent. */
    val content: @Composable () -> Unit = {
        CompositionLocalProvider(LocalContext provides context, LocalClipboardManager provides AndroidClipboardManager(context)) {
            kept?.invoke()
        }
    }

    fun setContent(content: @Composable () -> Unit) {
        kept = content
    }
}

/** Plain text on the Android clipboard service. */
private class AndroidClipboardManager(context: Context) : ClipboardManager {
    private val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as android.content.ClipboardManager

    override fun setText(annotatedString: AnnotatedString) =
        clipboard.setPrimaryClip(ClipData.newPlainText("text", annotatedString.text))

    override fun getText(): AnnotatedString? =
        clipboard.primaryClip?.getItemAt(0)?.text?.let { AnnotatedString(it.toString()) }
}
