/*
 * The app's notification channel and its one inbox notification, whose number is the active inbox
 * count (shown as the launcher badge). A count of zero removes it.
 */
package com.obdero.subscriber

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

/**
 * Registers the badge-showing "inbox" channel and keeps at most one count notification under the
 * fixed id 1, so each updateCount replaces the previous one or cancels it. createChannel has to
 * run before the first post, because from Android 8 a notification on a channel that does not
 * exist is not shown.
 */
object SubscriberNotifications {
    const val CHANNEL = "inbox"
    private const val COUNT_ID = 1

    fun createChannel(context: Context) {
        val channel = NotificationChannel(CHANNEL, context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT)
        channel.setShowBadge(true)
        context.getSystemService(NotificationManager::class.java)?.createNotificationChannel(channel)
    }

    /**
     * Below Android 13 there is no runtime permission, so only the user's app-level switch
     * decides. From 13 on, the POST_NOTIFICATIONS grant is needed as well.
     */
    fun allowed(context: Context): Boolean =
        (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED) &&
            NotificationManagerCompat.from(context).areNotificationsEnabled()

    fun updateCount(context: Context, count: Int) {
        val manager = NotificationManagerCompat.from(context)
        // A zero or negative count, or a lost permission, cancels instead of posting. For example,
        // dismissing the last item gives count 0 and the badge disappears.
        if (count <= 0 || !allowed(context)) {
            manager.cancel(COUNT_ID)
            return
        }
        // FLAG_ACTIVITY_SINGLE_TOP lets a tap reuse a MainActivity that is already on top instead
        // of stacking a second one.
        val open = PendingIntent.getActivity(
            context,
            0,
            Intent(context, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_IMMUTABLE,
        )
        val notification = NotificationCompat.Builder(context, CHANNEL)
            .setSmallIcon(android.R.drawable.ic_dialog_email)
            .setContentTitle(context.getString(R.string.app_name))
            .setContentText(context.getString(R.string.inbox_heading, count))
            .setNumber(count)
            .setBadgeIconType(NotificationCompat.BADGE_ICON_SMALL)
            .setOnlyAlertOnce(true)
            .setContentIntent(open)
            .build()
        // Permission can be revoked between allowed() and notify, so the SecurityException is
        // swallowed here.
        try {
            manager.notify(COUNT_ID, notification)
        } catch (_: SecurityException) {
        }
    }
}
