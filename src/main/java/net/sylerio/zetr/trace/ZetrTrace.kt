/*
 * Formats trace lines and forwards them, along with crash-marker calls, to platform functions.
 * Each call is wrapped in runCatching, so platform failures are swallowed and reads fall back to
 * empty, false or "unknown".
 */
package net.sylerio.zetr.trace

import kotlin.time.Clock

object ZetrTrace {
    fun log(category: String, message: String) {
        val line = "[$category] ${Clock.System.now()}: $message"
        runCatching { appendPlatformTraceLine(line) }
    }

    fun getLog(): String = runCatching { getPlatformLog() }.getOrDefault("")

    /**
     * This is not a cryptographic hash, and different strings can collide; a negative hashCode
     * keeps its minus sign, for example "#-1a".
     */
    fun hashContent(content: String): String {
        // Hex form of the string's hashCode
        val hash = content.hashCode().toString(16)
        return "#$hash"
    }

    fun markCrash() = runCatching { setPlatformCrashMarker() }

    fun consumeCrashMarker(): Boolean = runCatching { consumePlatformCrashMarker() }.getOrDefault(false)

    fun installCrashHandler() = runCatching { installPlatformCrashHandler() }

    fun platformName(): String = runCatching { getPlatformName() }.getOrDefault("unknown")
}
