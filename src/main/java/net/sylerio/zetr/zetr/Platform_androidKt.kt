package net.sylerio.zetr.zetr

/**
 * A new AndroidPlatform is created on every call.
 */
actual fun getPlatform(): Platform = AndroidPlatform()
