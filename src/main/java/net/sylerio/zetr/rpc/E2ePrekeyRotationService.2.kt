package net.sylerio.zetr.rpc

private fun E2eLocalPrekeyRecord.isExpired(nowMs: Long): Boolean {
    val cap = expiresAtMs ?: return false
    return cap <= nowMs
}

internal fun E2eLocalPrekeyRecord.isWithinDecryptRetention(nowMs: Long, retentionMs: Long): Boolean {
    val cap = expiresAtMs ?: return true
    // Negative retention counts as zero; decryption stays allowed through expiry plus retention,
    // inclusive.
    return nowMs <= cap + retentionMs.coerceAtLeast(0L)
}
