/*
 * Sealed, serializable base type for the package payloads wrapped by StoredPackage.
 */
package selnero

import kotlinx.serialization.Serializable

@Serializable
sealed class ZePackage
