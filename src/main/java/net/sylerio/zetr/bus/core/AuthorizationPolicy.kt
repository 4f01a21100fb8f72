/*
 * A suspendable contract that turns an authorization input into an allow-or-deny decision.
 */
package net.sylerio.zetr.bus.core

interface AuthorizationPolicy {
    suspend fun evaluate(input: AuthzInput): AuthzDecision
}
