/*
 * Pairs a message page with a suspending loader for older messages, which by default returns 0.
 */
package net.sylerio.zetr.zetr

data class RoomMessagesHandle(
    val pageState: RoomMessagesPageState,
    val loadOlderMessages: suspend () -> Int = { 0 },
)
