/*
 * Shortens binary data to the first eight characters of its hex form.
 */
package net.sylerio.zetr.rpc

import net.sylerio.zetr.bus.protocol.BinaryData

internal fun BinaryData.principalHexPrefix(): String = toHex().take(8)
