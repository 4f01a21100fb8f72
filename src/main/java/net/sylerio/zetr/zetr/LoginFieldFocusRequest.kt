/*
 * Waits 700 ms, then requests focus on the given requester, ignoring any exception the request
 * throws.
 */
package net.sylerio.zetr.zetr

import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.delay

private suspend fun LoginFieldFocusRequest(loginFieldFocus: FocusRequester) {
            delay(700)
            runCatching { loginFieldFocus.requestFocus() }
        }
