package net.sylerio.zetr.rpc

import java.util.concurrent.CancellationException
import kotlin.time.Duration.Companion.seconds
import kotlin.time.Instant

import net.sylerio.zetr.bus.protocol.BinaryData


internal val MESSENGER_PUBLISH_TIMEOUT = 8.seconds

/**
 * Cancellation is never recoverable, so it is not swallowed. The check is a case-insensitive text
 * match on this message and the cause's message, joined by a space.
 */
internal fun Throwable.isRecoverableStoreFailure(): Boolean {
    if (this is CancellationException) return false
    val message = buildString {
        this@isRecoverableStoreFailure.message?.let { append(it) }
        cause?.message?.let {
            if (isNotEmpty()) append(' ')
            append(it)
        }
    }
    return message.contains("no more data available", ignoreCase = true) ||
        message.contains("connection is not available: CLOSED", ignoreCase = true) ||
        message.contains("broken pipe", ignoreCase = true) ||
        message.contains("eof", ignoreCase = true)
}

/**
 * On a tie, first is returned.
 */
internal fun newerOf(first: Instant, second: Instant): Instant = if (first >= second) first else second

internal fun normalizeGroupName(name: String?): String? = name?.trim()?.takeIf { it.isNotEmpty() }

/**
 * Doubles from 30 s per attempt: 0 gives 30,000 ms and 3 gives 240,000 ms. Counts are clamped to
 * 0..10, so 10 or more gives 30,720,000 ms.
 */
internal fun metadataRequestBackoffMs(attemptCount: Int): Long {
    val safeAttemptCount = attemptCount.coerceIn(0, 10)
    return (30_000L shl safeAttemptCount)
        .coerceAtMost(86_400_000L)
}

internal fun Map<String, BinaryData>.metadataRequestLastAttemptMs(): Long? =
    this["messenger.meta_request.last_attempt_ms"]?.toByteArray()?.decodeToString()?.toLongOrNull()

private fun Map<String, BinaryData>.metadataRequestAttemptCount(): Int =
    this["messenger.meta_request.attempt_count"]?.toByteArray()?.decodeToString()?.toIntOrNull() ?: 0

/**
 * With no last-attempt stamp, the stored count is used as is. Once resetAfterMs has passed since
 * the last attempt, the count restarts at 0. A missing or unparsable count reads as 0.
 */
internal fun Map<String, BinaryData>.effectiveMetadataRequestAttemptCount(
    nowMs: Long,
    resetAfterMs: Long,
): Int {
    val lastAttemptMs = metadataRequestLastAttemptMs() ?: return metadataRequestAttemptCount()
    return if (nowMs - lastAttemptMs >= resetAfterMs) {
        0
    } else {
        metadataRequestAttemptCount()
    }
}

internal fun Map<String, BinaryData>.withMetadataRequestAttempt(
    attemptedAtMs: Long,
    attemptCount: Int,
): Map<String, BinaryData> =
    this +
        ("messenger.meta_request.last_attempt_ms" to BinaryData.fromUtf8(attemptedAtMs.toString())) +
        ("messenger.meta_request.attempt_count" to BinaryData.fromUtf8(attemptCount.toString()))

internal fun Map<String, BinaryData>.withoutMetadataRequestState(): Map<String, BinaryData> =
    this - "messenger.meta_request.last_attempt_ms" - "messenger.meta_request.attempt_count"
