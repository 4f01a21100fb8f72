/*
 * Copies each emitted last-read value into the produced state, so the latest emission wins.
 */
package net.sylerio.zetr.zetr

import androidx.compose.runtime.ProduceStateScope
import kotlinx.coroutines.flow.FlowCollector

internal class LastReadCollector(private val scope: ProduceStateScope<Long>) : FlowCollector<Long> {
    override suspend fun emit(value: Long) { scope.value = value }
}
