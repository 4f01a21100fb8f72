package net.sylerio.zetr.zetr

import androidx.compose.ui.Modifier

/**
 * Android: no send-on-press handling; the modifier is returned unchanged.
 */
fun Modifier.onPressSend(enabled: Boolean, onSend: () -> Unit): Modifier = this
