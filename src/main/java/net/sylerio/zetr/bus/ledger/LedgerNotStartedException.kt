/*
 * An IllegalStateException subtype that carries only a message.
 */
package net.sylerio.zetr.bus.ledger

class LedgerNotStartedException(message: String) : IllegalStateException(message)
