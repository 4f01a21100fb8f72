/*
 * Android backing for ZetrTrace that keeps the last MAX_LINES lines in an in-memory deque, mirrors
 * each line to diag.log and tracks a crash.marker file. initAndroid must run first, because before
 * it lines reach only the deque and crash markers do nothing. The installed handler logs and marks
 * an uncaught crash, then passes it to the previous handler, so the next start can detect it.
 */
package net.sylerio.zetr.trace

import java.io.File
import java.util.concurrent.ConcurrentLinkedDeque

private const val MAX_LINES = 1000

private val ringBuffer = ConcurrentLinkedDeque<String>()

@Volatile
private var logFile: File? = null

@Volatile
private var crashMarkerFile: File? = null

fun ZetrTrace.initAndroid(filesDir: File) {
    logFile = File(filesDir, "diag.log")
    crashMarkerFile = File(filesDir, "crash.marker")
    runCatching {
        logFile?.takeIf { it.exists() }?.let { f ->
            f.readLines().takeLast(MAX_LINES).forEach {
                if (ringBuffer.size >= MAX_LINES) ringBuffer.pollFirst()
                ringBuffer.addLast(it)
            }
        }
    }
}

internal fun appendPlatformTraceLine(line: String) {
    // A while loop, rather than a single poll, brings the size back under the cap even if other
    // threads added lines meanwhile.
    while (ringBuffer.size >= MAX_LINES) ringBuffer.pollFirst()
    ringBuffer.addLast(line)
    runCatching {
        val f = logFile ?: return@runCatching
        f.appendText(line + "\n")
        // Past 512 KiB, which is 524288 bytes, the file is rewritten with only its last MAX_LINES
        // lines.
        if (f.length() > 512 * 1024) rotateLog(f)
    }
}

internal fun getPlatformLog(): String = ringBuffer.joinToString("\n")

internal fun setPlatformCrashMarker() {
    crashMarkerFile?.writeText("crash")
}

internal fun consumePlatformCrashMarker(): Boolean {
    val f = crashMarkerFile ?: return false
    if (!f.exists()) return false
    runCatching { f.delete() }
    return true
}

internal fun installPlatformCrashHandler() {
    val prev = Thread.getDefaultUncaughtExceptionHandler()
    Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
        runCatching {
            ZetrTrace.log("crash", "uncaught on ${thread.name}: $throwable")
            ZetrTrace.markCrash()
        }
        prev?.uncaughtException(thread, throwable)
    }
}

internal fun getPlatformName(): String = "android"

private fun rotateLog(f: File) {
    val kept = runCatching { f.readLines() }.getOrElse { emptyList() }.takeLast(MAX_LINES)
    runCatching {
        f.writeText(kept.joinToString("\n") + "\n")
    }
}
