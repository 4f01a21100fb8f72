/*
 * Holds one TierRights set for each of five tiers, from banned to authority; each one defaults to
 * its matching TierRights factory.
 */
package net.sylerio.zetr.bus.core

data class LocalAuthorizationPolicy(
    val banned: TierRights = TierRights.bannedDefaults(),
    val guest: TierRights = TierRights.guestDefaults(),
    val known: TierRights = TierRights.knownDefaults(),
    val privileged: TierRights = TierRights.privilegedDefaults(),
    val authority: TierRights = TierRights.authorityDefaults(),
)
