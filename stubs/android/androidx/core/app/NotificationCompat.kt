// Stand-in for androidx.core's NotificationCompat, which no registry here serves: only the members
// that FloatingWindowService calls, handing on to the framework's Notification.Builder.
package androidx.core.app

import android.app.Notification
import android.app.PendingIntent
import android.content.Context

object NotificationCompat {
    @Suppress("DEPRECATION")
    const val PRIORITY_LOW = Notification.PRIORITY_LOW

    class Builder(context: Context, channelId: String) {
        /**
         * The framework's two-argument Notification.Builder needs API 26, while androidx's compat
         * builder also runs on older releases.
         */
        private val builder = Notification.Builder(context, channelId)

        fun setContentTitle(title: CharSequence?) = apply { builder.setContentTitle(title) }
        fun setContentText(text: CharSequence?) = apply { builder.setContentText(text) }
        fun setSmallIcon(icon: Int) = apply { builder.setSmallIcon(icon) }
        fun setContentIntent(intent: PendingIntent?) = apply { builder.setContentIntent(intent) }
        fun setOngoing(ongoing: Boolean) = apply { builder.setOngoing(ongoing) }

        @Suppress("DEPRECATION")
        fun setPriority(priority: Int) = apply { builder.setPriority(priority) }

        fun build(): Notification = builder.build()
    }
}
