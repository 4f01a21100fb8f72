/*
 * Defines the maximum attachment size as a byte count.
 */
package net.sylerio.zetr.bus.protocol

/**
 * 50 MiB, computed in Long arithmetic, is 52,428,800 bytes.
 */
const val MAX_ATTACHMENT_BYTES = 50L * 1024L * 1024L
