/*
 * On Android the modifier returns its receiver unchanged, so onFileDrop is never called.
 */
package net.sylerio.zetr.zetr

import androidx.compose.ui.Modifier

fun Modifier.dropFilesTarget(onFileDrop: (PickedFile?) -> Unit): Modifier = this
