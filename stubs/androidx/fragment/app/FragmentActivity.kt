// Stand-in for androidx.fragment.app.FragmentActivity (androidx.fragment, served as an AAR only). It
// was written from this project's callers: MainActivity.kt, AndroidClientAuthPlatform.kt,
// AndroidClientAppSessionFactory.kt, RegisterNotificationDevice.kt and closeAppSession.kt, which use
// it as a plain android.app.Activity. It also hands activity results to the launchers of
// rememberLauncherForActivityResult, as the activity result registry of the real one does.
package androidx.fragment.app

import android.app.Activity
import android.content.Intent

open class FragmentActivity : Activity() {
    /** Result callbacks of the launchers shown in this activity, by request code. */
    internal val resultCallbacks = mutableMapOf<Int, (resultCode: Int, data: Intent?) -> Unit>()

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        val callback = resultCallbacks[requestCode]
        if (callback != null) callback(resultCode, data) else super.onActivityResult(requestCode, resultCode, data)
    }
}
