/*
 * Compose preview that renders App with its default arguments.
 */
@file:JvmName("MainActivityKt")

package net.sylerio.zetr.zetr

import androidx.compose.runtime.Composable
import androidx.compose.ui.tooling.preview.Preview

@Preview
@Composable
fun AppAndroidPreview() {
    App()
}
