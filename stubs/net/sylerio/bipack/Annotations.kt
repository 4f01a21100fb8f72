// Stand-in for the field and class annotations of the maker's net.sylerio.bipack library. It was
// written from this project's callers: @Unsigned on Int, Int? and UInt properties, @Fixed on
// UShort ports, and @Extendable on stored or exchanged models. It is not the original source.
package net.sylerio.bipack

import kotlinx.serialization.SerialInfo

/**
 * Packs an integer property as an unsigned varint instead of a zig-zag signed one. An Int is
 * packed as its UInt bits, so a negative value still round-trips, but it takes 5 bytes.
 */
@SerialInfo
@Target(AnnotationTarget.PROPERTY)
annotation class Unsigned

/**
 * Packs an integer property at fixed width, big-endian: Short and UShort take 2 bytes, Int and UInt
 * take 4, Long and ULong take 8.
 */
@SerialInfo
@Target(AnnotationTarget.PROPERTY)
annotation class Fixed

/**
 * Packs the object body after an unsigned varint byte-length header. On decode, trailing fields
 * missing from older data take their defaults, and unknown trailing bytes from newer data are
 * skipped.
 */
@SerialInfo
@Target(AnnotationTarget.CLASS)
annotation class Extendable
