/*
 * Names the transport profile that the driver requires and the provider advertises.
 */
package net.sylerio.zetr.bus.protocol

internal const val C2N_TCP_PROFILE: String = "tcp-c2n-v1"
