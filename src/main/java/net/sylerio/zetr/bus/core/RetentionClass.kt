/*
 * Serializable retention class that picks which rule set RetentionDecider applies.
 */
package net.sylerio.zetr.bus.core

import kotlinx.serialization.Serializable

@Serializable
enum class RetentionClass {
    EPHEMERAL,
    DURABLE,
    ARCHIVE,
}
