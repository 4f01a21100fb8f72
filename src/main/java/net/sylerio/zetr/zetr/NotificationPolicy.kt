package net.sylerio.zetr.zetr

/**
 * Decides what to show when a push notification arrives.
 */
interface NotificationPolicy {
    /**
     * Returns true if the device is currently locked.
     */
    fun isDeviceLocked(): Boolean

    /**
     * Whether full notification content (sender + message preview) should
     * be displayed.
     */
    fun shouldShowFullContent(): Boolean
}
