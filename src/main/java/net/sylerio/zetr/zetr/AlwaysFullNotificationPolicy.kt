/*
 * Notification policy that always permits full content and reports the device unlocked.
 */
package net.sylerio.zetr.zetr

object AlwaysFullNotificationPolicy : NotificationPolicy {
    override fun shouldShowFullContent(): Boolean = true
    override fun isDeviceLocked(): Boolean = false
}
