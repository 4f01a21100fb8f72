package net.sylerio.zetr.rpc

import selnero.Group
import selnero.directPeerDisplayNameHint
import selnero.isDirectRoom
import selnero.withDirectPeerDisplayNameHint

/**
 * For a direct room without its own peer display name hint, takes the hint from
 * the local copy of the group. Once a hint is present, keep it.
 */
internal fun Group.withLocalDirectPeerDisplayNameHintFrom(localGroup: Group?): Group {
    // Non-direct rooms and rooms that already have a hint are returned unchanged.
    if (!isDirectRoom() || directPeerDisplayNameHint() != null)
        return this
    // Passes null when the local group is null or has no hint.
    return withDirectPeerDisplayNameHint(localGroup?.directPeerDisplayNameHint())
}
