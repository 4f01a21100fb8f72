// Stand-in for androidx.activity.compose.LocalActivity (androidx.activity:activity-compose, served as
// an AAR only). It was written from this project's caller, AndroidClientAuthPlatform.kt. It is the
// activity that LocalContext is or wraps, or null.
package androidx.activity.compose

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalWithComputedDefaultOf
import androidx.compose.ui.platform.LocalContext

val LocalActivity: ProvidableCompositionLocal<Activity?> = compositionLocalWithComputedDefaultOf {
    var context: Context? = LocalContext.currentValue
    while (context is ContextWrapper && context !is Activity) context = context.baseContext
    context as? Activity
}
