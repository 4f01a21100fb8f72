/*
 * After initAndroid with a temporary directory, ZetrTrace is expected to write each line both to
 * its in-memory log and to diag.log in that directory, and a crash marker reads true only once.
 */
package net.sylerio.zetr.trace

import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class ZetrTraceTest {
    @Test
    fun logsToMemoryAndFileAndKeepsTheCrashMarkerOnce() {
        val dir = Files.createTempDirectory("trace").toFile()
        ZetrTrace.initAndroid(dir)
        ZetrTrace.log("test", "first line")
        assertTrue(ZetrTrace.getLog().contains("[test]") && ZetrTrace.getLog().contains("first line"))
        assertTrue(dir.resolve("diag.log").readText().contains("first line"))

        ZetrTrace.markCrash()
        assertTrue(ZetrTrace.consumeCrashMarker())
        // The first consume cleared the marker.
        assertFalse(ZetrTrace.consumeCrashMarker())
    }
}
