// Stand-in for androidx.compose.ui.platform.LocalContext (Compose for Android, served as an AAR
// only). It was written from this project's caller, FilePicker_android.kt. ComposeView.content
// provides it.
package androidx.compose.ui.platform

import android.content.Context
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf

val LocalContext: ProvidableCompositionLocal<Context> =
    staticCompositionLocalOf { error("CompositionLocal LocalContext not present") }
