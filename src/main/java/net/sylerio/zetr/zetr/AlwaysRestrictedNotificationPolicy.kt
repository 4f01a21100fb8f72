/*
 * Notification policy that never permits full content and reports the device unlocked.
 */
package net.sylerio.zetr.zetr

object AlwaysRestrictedNotificationPolicy : NotificationPolicy {
    override fun shouldShowFullContent(): Boolean = false
    override fun isDeviceLocked(): Boolean = false
}
