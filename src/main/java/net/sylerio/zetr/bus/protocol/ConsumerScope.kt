package net.sylerio.zetr.bus.protocol

import kotlinx.serialization.Serializable

/**
 * Serialized by constant name, so renaming a constant breaks decoding of values encoded earlier.
 */
@Serializable
public enum class ConsumerScope {
    /**
     * Consumers in this group share the cursor: commits from one advance all. Queue semantics.
     */
    SHARED,

    /**
     * Each consumer in the group has its own cursor. Pub-sub: every group member sees every
     * message.
     */
    FANOUT,

    /**
     * Like [SHARED], but only 1..N consumers subscribe at once for parallelism scaling, while
     * the cursor is shared.
     */
    EXCLUSIVE_SHARED,
}
