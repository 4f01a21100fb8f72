/*
 * Exposes a platform's name; getPlatform supplies the Android implementation.
 */
package net.sylerio.zetr.zetr

interface Platform {
    val name: String
}
