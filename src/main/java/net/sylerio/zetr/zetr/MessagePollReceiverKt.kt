@file:JvmName("MessagePollReceiverKt")

package net.sylerio.zetr.zetr

private const val REQUEST_CODE = 28780

/**
 * 15 * 60_000 ms = 900,000 ms, a 15-minute poll interval.
 */
private const val POLL_INTERVAL_MS = 15 * 60_000L

private const val CONNECT_TIMEOUT_MS = 20_000L
