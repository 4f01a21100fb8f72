// Stand-in for androidx.core.view.WindowCompat (androidx.core, served as an AAR only). It was written
// from this project's caller, MainActivity.kt.
package androidx.core.view

import android.os.Build
import android.view.View
import android.view.Window

object WindowCompat {
    /** false lets the content draw behind the system bars (the app pads for them itself). */
    @JvmStatic
    fun setDecorFitsSystemWindows(window: Window, decorFitsSystemWindows: Boolean) {
        if (Build.VERSION.SDK_INT >= 30) {
            window.setDecorFitsSystemWindows(decorFitsSystemWindows)
        } else {
            val flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            val decor = window.decorView
            @Suppress("DEPRECATION")
            decor.systemUiVisibility =
                if (decorFitsSystemWindows) decor.systemUiVisibility and flags.inv() else decor.systemUiVisibility or flags
        }
    }
}
