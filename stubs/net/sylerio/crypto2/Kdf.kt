// Stand-in for the maker's crypto2 library (package net.sylerio.crypto2), written from the project's
// callers only; the cryptographic work is done by BouncyCastle (bcprov-jdk18on).
//
// This file: KDF, password key derivation (Argon2id v1.3).
package net.sylerio.crypto2

import org.bouncycastle.crypto.generators.Argon2BytesGenerator
import org.bouncycastle.crypto.params.Argon2Parameters

/** Password-based key derivation functions. */
sealed class KDF {

    /** [outLen] bytes derived from [password] (UTF-8). */
    abstract fun deriveKey(password: String): UByteArray

    /**
     * Argon2 with [iterations] passes over [memoryBytes] bytes of memory (used as whole KiB,
     * at least 8 KiB), parallelism 1, a [saltSize]-byte [salt], [outLen] bytes of output.
     */
    class Argon(
        private val alg: Alg,
        private val iterations: ULong,
        private val memoryBytes: Int,
        private val salt: UByteArray,
        private val outLen: Int,
    ) : KDF() {

        enum class Alg {
            /** Argon2id, version 1.3 (0x13). */
            V2id_13,
        }

        init {
            require(iterations in 1uL..Int.MAX_VALUE.toULong()) { "iterations out of range: $iterations" }
            require(memoryBytes >= MIN_MEMORY_KIB * 1024) { "memoryBytes must be at least ${MIN_MEMORY_KIB * 1024}" }
            require(salt.size == saltSize) { "salt must be $saltSize bytes, got ${salt.size}" }
            require(outLen >= 16) { "outLen must be at least 16 bytes, got $outLen" }
        }

        override fun deriveKey(password: String): UByteArray {
            val (type, version) = when (alg) {
                Alg.V2id_13 -> Argon2Parameters.ARGON2_id to Argon2Parameters.ARGON2_VERSION_13
            }
            val parameters = Argon2Parameters.Builder(type)
                .withVersion(version)
                .withIterations(iterations.toInt())
                .withMemoryAsKB(memoryBytes / 1024)
                .withParallelism(1)
                .withSalt(salt.asByteArray())
                .build()
            val generator = Argon2BytesGenerator().apply { init(parameters) }
            val out = ByteArray(outLen)
            generator.generateBytes(password.encodeToByteArray(), out)
            return out.asUByteArray()
        }

        companion object {
            private const val MIN_MEMORY_KIB = 8

            /** Required salt length: 16 bytes. */
            const val saltSize: Int = 16
        }
    }
}
