package net.sylerio.utools

import kotlin.time.Clock
import kotlin.time.Instant

/**
 * Keeps sub-second precision, so it can compare unequal to a nowToSeconds value taken in the same
 * second.
 */
fun now(): Instant = Clock.System.now()

/**
 * Get current second-level precision time, suitable [Instant]
 * When comparing and storing time and timestamps
 */
fun nowToSeconds(): Instant = Clock.System.now().truncateToSeconds()


/**
 * Truncate instant to second-level precision ready for comparison with/imported from
 * databases.
 */
fun Instant.truncateToSeconds(): Instant = Instant.fromEpochSeconds(toEpochMilliseconds() / 1000)
