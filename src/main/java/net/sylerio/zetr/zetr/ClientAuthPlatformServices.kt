/*
 * Bundles the platform-specific services that client authentication code is handed. A session
 * store and local secret protection are required. The connection probe, gateway, app-session and
 * local-data-store factories, update checker, update callback and anonymous-session opener are
 * optional.
 */
package net.sylerio.zetr.zetr

import net.sylerio.zetr.bus.protocol.ClientSession
import net.sylerio.zetr.bus.protocol.PrincipalId
import net.sylerio.zetr.rpc.ClientConnectionProfile
import net.sylerio.zetr.rpc.ClientLocalDataStore
import net.sylerio.zetr.rpc.LocalSecretProtection

/**
 * Every optional member defaults to null and test-account logins default to off, so a caller only
 * has to pass the store and the protection.
 */
data class ClientAuthPlatformServices(
    val sessionStore: ClientAuthSessionStore,
    val localProtection: LocalSecretProtection,
    val connectionProbe: ClientConnectionProbe? = null,
    val gatewayFactory: ClientAuthGatewayFactory? = null,
    val appSessionFactory: ClientAppSessionFactory? = null,
    val localDataStoreFactory: ((PrincipalId) -> ClientLocalDataStore)? = null,
    val allowTestAccountLogins: Boolean = false,
    val updateChecker: AppUpdateChecker? = null,
    val onCheckForUpdates: (() -> Unit)? = null,
    val openAnonymousSession: (suspend (ClientConnectionProfile) -> ClientSession)? = null,
)
