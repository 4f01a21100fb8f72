/*
 * Shortcut for repository logout with forgetLocalSession set to true.
 */
package net.sylerio.zetr.zetr

internal suspend fun logoutAndForget(repository: AuthenticationRepository) {
    repository.logout(forgetLocalSession = true)
}
