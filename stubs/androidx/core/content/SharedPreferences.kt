// Stand-in for androidx.core.content.edit (androidx.core's KTX, served as an AAR only). It was written
// from this project's callers: AndroidClientAuthPlatform.kt and AndroidSharedPreferencesSessionStore.kt.
@file:JvmName("SharedPreferencesKt")

package androidx.core.content

import android.content.SharedPreferences

/** Runs [action] on an editor, then applies it (or commits it when [commit]). */
inline fun SharedPreferences.edit(commit: Boolean = false, action: SharedPreferences.Editor.() -> Unit) {
    val editor = edit()
    action(editor)
    if (commit) editor.commit() else editor.apply()
}
