/*
 * Result of a guarded auth action: either a value or an AuthFailure.
 */
package net.sylerio.zetr.zetr

sealed interface GuardedAuthActionResult<out T> {
    data class Success<T>(
        val value: T,
    ) : GuardedAuthActionResult<T>

    /**
     * Typing it as Nothing, with out T, lets one Failure serve every result type.
     */
    data class Failure(
        val failure: AuthFailure,
    ) : GuardedAuthActionResult<Nothing>
}
