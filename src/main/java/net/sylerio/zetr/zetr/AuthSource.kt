/*
 * Labels the three ways an authenticated session can be obtained.
 */
package net.sylerio.zetr.zetr

enum class AuthSource {
    VAULT_RECOVERY,
    VAULT_REGISTRATION,
    LOCAL_SESSION,
}
