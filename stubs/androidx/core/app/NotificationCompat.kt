// Stand-in for androidx.core.app.NotificationCompat (androidx.core, served as an AAR only). It was
// written from this project's callers: NotificationService.kt and MessagePollReceiver.kt. The builder
// builds a real android.app.Notification on the given channel (API 26+).
package androidx.core.app

import android.app.Notification
import android.app.PendingIntent
import android.content.Context

class NotificationCompat private constructor() {
    @Suppress("DEPRECATION")
    class Builder(context: Context, channelId: String) {
        private val builder = Notification.Builder(context, channelId)

        fun setSmallIcon(icon: Int): Builder = apply { builder.setSmallIcon(icon) }
        fun setContentTitle(title: CharSequence?): Builder = apply { builder.setContentTitle(title) }
        fun setContentText(text: CharSequence?): Builder = apply { builder.setContentText(text) }
        fun setPriority(priority: Int): Builder = apply { builder.setPriority(priority) }
        fun setAutoCancel(autoCancel: Boolean): Builder = apply { builder.setAutoCancel(autoCancel) }
        fun setOngoing(ongoing: Boolean): Builder = apply { builder.setOngoing(ongoing) }
        fun setContentIntent(intent: PendingIntent?): Builder = apply { builder.setContentIntent(intent) }
        fun build(): Notification = builder.build()
    }

    companion object {
        const val PRIORITY_MIN = -2
        const val PRIORITY_HIGH = 1
    }
}
