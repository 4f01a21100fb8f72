/*
 * A Compose effect result that cancels the given update-checker scope on dispose, which stops the
 * coroutines running in it.
 */
package net.sylerio.zetr.zetr

import androidx.compose.runtime.DisposableEffectResult

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel

class UpdateCheckerDisposable(
    private val updateCheckerScope: CoroutineScope,
) : DisposableEffectResult {
    override fun dispose() {
        updateCheckerScope.cancel()
    }
}
