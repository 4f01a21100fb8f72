/*
 * Writes a trace line and then opens an application session from restored client state through the
 * factory.
 */
package net.sylerio.zetr.zetr

import net.sylerio.zetr.rpc.RestoredClientSession

internal suspend fun openFactorySession(
    source: AuthSource,
    attempt: Int,
    factory: ClientAppSessionFactory,
    restored: RestoredClientSession,
): ClientAppSession {
    // attempt counts from zero, so the trace shows attempt 0 as 1/4.
    traceAuth("open-auth factory-open start source=$source attempt=${attempt + 1}/4")
    return factory.open(restored)
}
