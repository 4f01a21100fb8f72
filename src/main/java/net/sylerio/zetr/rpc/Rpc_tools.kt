/*
 * Runs a block and swallows any Throwable, printing the name and message; the suspend variant also
 * prints the stack trace.
 */
package net.sylerio.zetr.rpc

suspend inline fun runSafe(name: String,block: suspend () -> Unit) {
    try {
        block()
    }
    catch(e: Throwable) {
        println("Error in $name: ${e.message}")
        e.printStackTrace()
    }
}

inline fun runSafeSync(name: String,block: () -> Unit) {
    try {
        block()
    }
    catch(e: Throwable) {
        println("Error in $name: ${e.message}")
    }
}
