package net.sylerio.zetr.bus.protocol

/**
 * Client id callback that ignores the accepted client id.
 */
internal object C2nServerSessionCompanionAccept4 : (ClientId) -> Unit {
    /**
     * Does nothing, so the accepted client id is neither stored nor reported.
     */
    override fun invoke(clientId: ClientId) {
    }
}
