package net.sylerio.zetr.rpc

/**
 * The meta and page prefixes differ, so a listKeys scan can tell the two slot kinds apart.
 */
private const val SLOT_META_PREFIX = "meta."

private const val SLOT_PAGE_PREFIX = "page."

private const val NAMESPACE = "selnero.messages"

private const val DEFAULT_PAGE_SIZE = 64
