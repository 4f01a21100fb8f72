/*
 * Holds the app's version name as a compile-time string constant.
 */
package net.sylerio.zetr.zetr

internal const val APP_VERSION = "1.0.30"
