/*
 * Builds a greeting string from the name of the current platform.
 */
package net.sylerio.zetr.zetr

class Greeting {
    private val platform = getPlatform()

    fun greet(): String {
        return "Hello, ${platform.name}!"
    }
}
