package net.sylerio.zetr.zetr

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
import org.robolectric.Shadows.shadowOf
import java.time.Duration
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
 */
@RunWith(RobolectricTestRunner::class)
class ShowMainActivity {
    @Test
    fun show() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val view = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ComposeView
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
                        delay(10)
                    }
                }
                Window(onCloseRequest = ::exitApplication, title = activity.title.toString()) { view.content() }
            }
        } finally {
            SwingUtilities.invokeAndWait { myLooper.remove(); looperThread.set(main, testThread) }
        }
    }
}
