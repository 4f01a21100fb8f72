/*
 * Gathers four notification commands, each built from a dotted name and three serializers. The
 * first serializer is String in every command, while the other two differ per command. Unregister
 * and markRead both use Unit.serializer() in the last position.
 */
package net.sylerio.zetr.rpc

import kotlinx.serialization.builtins.serializer
import net.sylerio.zetr.bus.protocol.BinaryData

object NotificationRpc {
    val register = Command(
        "notifications.register",
        String.serializer(),
        NotificationRegisterRequest.serializer(),
        NotificationRegisterResult.serializer(),
    )

    /**
     * Unlike register, this command takes a bare BinaryData serializer rather than a request class
     * wrapping the key.
     */
    val unregister = Command(
        "notifications.unregister",
        String.serializer(),
        BinaryData.serializer(),
        Unit.serializer(),
    )

    val checkNew = Command(
        "notifications.checkNew",
        String.serializer(),
        NotificationCheckNewRequest.serializer(),
        NotificationCheckNewResult.serializer(),
    )

    val markRead = Command(
        "notifications.markRead",
        String.serializer(),
        NotificationMarkReadRequest.serializer(),
        Unit.serializer(),
    )
}
