/*
 * Defines SERVER_PORT as a public top-level compile-time constant.
 */
package net.sylerio.zetr.zetr

const val SERVER_PORT = 8080
