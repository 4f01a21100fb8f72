package net.sylerio.zetr.bus.protocol

/**
 * Client id callback that ignores the accepted client id.
 */
internal object NoopClientAuthenticatedCallback : (ClientId) -> Unit {
    /**
     * Does nothing, so the accepted client id is neither stored nor reported.
     */
    override fun invoke(clientId: ClientId) {
    }
}
