/*
 * Suspends for 700 ms before requesting focus; runCatching swallows any failure of the request.
 */
package net.sylerio.zetr.zetr

import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.delay

internal suspend fun LoginFocusRequester(loginFocusRequester: FocusRequester) {
            delay(700)
            runCatching { loginFocusRequester.requestFocus() }
        }
