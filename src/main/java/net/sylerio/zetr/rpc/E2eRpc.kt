/*
 * Declares the end-to-end prekey commands as fixed Command values. Each one pairs a dotted wire
 * name with a String serializer, its request serializer and its result serializer.
 */
package net.sylerio.zetr.rpc

import kotlinx.serialization.builtins.serializer

/**
 * Because this is a singleton object, every caller shares the same Command instances.
 */
object E2eRpc {
    val putPrekeyBundle = Command<String, E2ePrekeyPutRequest, E2ePrekeyPutResult>(
        "e2e.prekey.put",
        String.serializer(), E2ePrekeyPutRequest.serializer(), E2ePrekeyPutResult.serializer(),
    )

    val getPrekeyBundle = Command<String, E2ePrekeyGetRequest, E2ePrekeyGetResult>(
        "e2e.prekey.get",
        String.serializer(), E2ePrekeyGetRequest.serializer(), E2ePrekeyGetResult.serializer(),
    )

    val claimPrekey = Command<String, E2ePrekeyClaimRequest, E2ePrekeyClaimResult>(
        "e2e.prekey.claim",
        String.serializer(), E2ePrekeyClaimRequest.serializer(), E2ePrekeyClaimResult.serializer(),
    )

    /**
     * The wire name ends in release rather than releaseClaim, so lookups by name must use the
     * string, not the property name.
     */
    val releasePrekeyClaim = Command<String, E2ePrekeyReleaseClaimRequest, E2ePrekeyReleaseClaimResult>(
        "e2e.prekey.release",
        String.serializer(), E2ePrekeyReleaseClaimRequest.serializer(), E2ePrekeyReleaseClaimResult.serializer(),
    )

    val consumePrekey = Command<String, E2ePrekeyConsumeRequest, E2ePrekeyConsumeResult>(
        "e2e.prekey.consume",
        String.serializer(), E2ePrekeyConsumeRequest.serializer(), E2ePrekeyConsumeResult.serializer(),
    )

    /**
     * This is the one property name without Prekey, but its wire name still sits under e2e.prekey.
     */
    val stats = Command<String, E2ePrekeyStatsRequest, E2ePrekeyStatsResult>(
        "e2e.prekey.stats",
        String.serializer(), E2ePrekeyStatsRequest.serializer(), E2ePrekeyStatsResult.serializer(),
    )
}
