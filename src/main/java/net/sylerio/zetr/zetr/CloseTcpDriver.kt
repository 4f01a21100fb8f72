package net.sylerio.zetr.zetr

import kotlinx.coroutines.CoroutineScope
import net.sylerio.zetr.bus.protocol.C2nTcpConnectionDriver

/**
 * Closes the shared Android TCP driver.
 */
internal suspend fun CoroutineScope.closeTcpDriver(tcpDriver: C2nTcpConnectionDriver) {
    // Suspends until the shared driver's close returns.
    tcpDriver.close()
}
