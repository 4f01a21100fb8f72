/*
 * Signals that start was called on an already started ledger.
 */
package net.sylerio.zetr.bus.ledger

class LedgerAlreadyStartedException(message: String) : IllegalStateException(message)
