/*
 * Non-serializable enum with the same three constant names as RetentionClass.
 */
package net.sylerio.zetr.bus.core

enum class RequestedRetentionClass {
    EPHEMERAL,
    DURABLE,
    ARCHIVE,
}
