package net.sylerio.zetr.zetr

import android.app.Activity
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.ViewGroup
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import kotlinx.coroutines.delay
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.awt.Toolkit
import java.awt.datatransfer.StringSelection
import java.io.File
import java.nio.file.Files
import java.time.Duration
import javax.swing.JFileChooser
import javax.swing.SwingUtilities

/**
 * Shows the app (README.md, "Run the app"): starts MainActivity under Robolectric and shows the Compose
 * content it sets on its ComposeView in a desktop window, until the window is closed. Not a test:
 * surefire's includes leave it out unless -Dtest names it.
 *
 * While the window is open, the AWT event thread, where Compose runs, is Android's main thread: the
 * main looper is bound to it (Looper.myLooper() and the looper's thread) and idled there, its clock
 * following real time, so Android calls made from the UI and tasks posted to the main looper run as
 * on a device.
 *
 * The window also does what the phone does for the app: a clip the app sets goes to the desktop
 * clipboard; an activity started for a result with ACTION_GET_CONTENT is answered with a desktop file
 * chooser; zetr.show.invite starts MainActivity with a VIEW intent for that URL; zetr.show.share names
 * a file sent to MainActivity (SEND) at the start and again each time it changes while the window is
 * open; zetr.show.dataDir names the folder that holds the app's data across starts.
 */
@RunWith(RobolectricTestRunner::class)
class ShowMainActivity {
    @Test
    fun show() {
        System.getProperty("zetr.show.dataDir")?.let { keep ->
            // The app's data dir (Robolectric's, in a temp dir per run) becomes a link to the folder.
            val dataDir = File(RuntimeEnvironment.getApplication().applicationInfo.dataDir)
            File(keep).mkdirs()
            dataDir.deleteRecursively()
            Files.createSymbolicLink(dataDir.toPath(), File(keep).absoluteFile.toPath())
        }
        val invite = System.getProperty("zetr.show.invite")
        val share = System.getProperty("zetr.show.share")?.let(::File)
        var sharedAt = share?.takeIf { invite == null && it.isFile }?.lastModified() ?: 0L
        val start = invite?.let { Intent(Intent.ACTION_VIEW, Uri.parse(it)) } ?: share?.takeIf { sharedAt != 0L }?.let(::shareIntent)
        val controller = Robolectric.buildActivity(MainActivity::class.java, start).setup()
        val activity = controller.get()
        val view = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ComposeView
        val clipboard = activity.getSystemService(ClipboardManager::class.java)!!
        clipboard.addPrimaryClipChangedListener {
            val text = clipboard.primaryClip?.getItemAt(0)?.text ?: return@addPrimaryClipChangedListener
            Toolkit.getDefaultToolkit().systemClipboard.setContents(StringSelection(text.toString()), null)
        }
        val main = Looper.getMainLooper()
        val testThread = main.thread
        val looperThread = Looper::class.java.getDeclaredField("mThread").apply { isAccessible = true }
        @Suppress("UNCHECKED_CAST")
        val myLooper = Looper::class.java.getDeclaredField("sThreadLocal").apply { isAccessible = true }
            .get(null) as ThreadLocal<Looper?>
        System.setProperty("java.awt.headless", "false") // RobolectricTestRunner sets it to true
        SwingUtilities.invokeAndWait { myLooper.set(main); looperThread.set(main, Thread.currentThread()) }
        try {
            application(exitProcessOnExit = false) {
                LaunchedEffect(Unit) {
                    var last = System.nanoTime()
                    while (true) {
                        val now = System.nanoTime()
                        shadowOf(main).idleFor(Duration.ofNanos(now - last))
                        last = now
                        shadowOf(activity).nextStartedActivityForResult?.takeIf { it.intent.action == Intent.ACTION_GET_CONTENT }?.let {
                            val chooser = JFileChooser()
                            val picked = chooser.takeIf { it.showOpenDialog(null) == JFileChooser.APPROVE_OPTION }?.selectedFile
                            shadowOf(activity).receiveResult(
                                it.intent,
                                if (picked != null) Activity.RESULT_OK else Activity.RESULT_CANCELED,
                                picked?.let { file -> Intent().setData(Uri.fromFile(file)) },
                            )
                        }
                        if (share != null && share.isFile && share.lastModified() != sharedAt) {
                            sharedAt = share.lastModified()
                            controller.newIntent(shareIntent(share))
                        }
                        delay(10)
                    }
                }
                Window(onCloseRequest = ::exitApplication, title = activity.title.toString()) { view.content() }
            }
        } finally {
            SwingUtilities.invokeAndWait { myLooper.remove(); looperThread.set(main, testThread) }
        }
    }

    private fun shareIntent(file: File) = Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file))
}
