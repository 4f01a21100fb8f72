/*
 * Message delivery states for groups, as declared: sending through read, or failed.
 */
package net.sylerio.zetr.zetr

enum class GroupDeliveryStatus { SENDING, SENT, DELIVERED, READ, FAILED }
