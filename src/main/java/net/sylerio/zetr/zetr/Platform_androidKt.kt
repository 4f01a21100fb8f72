/*
 * Creates a new AndroidPlatform on every call and returns it as Platform.
 */
package net.sylerio.zetr.zetr

fun getPlatform(): Platform = AndroidPlatform()
