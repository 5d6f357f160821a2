/*
 * Turns a RecordingNotificationState into the ongoing recording notification and posts it.
 * Constructing the class registers the notification channel first, so a Notification from build is
 * never posted to a channel that is not there yet. Each build call makes a fresh
 * NotificationCompat.Builder but shares the lazily made icon and tap intent. Paused states show
 * fixed elapsed text, and running states hand a wall-clock anchor to the system chronometer. show
 * posts under one ID, so each later build replaces the notice in place.
 */
package com.dortelix.valmerex

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Build

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.toBitmap

/**
 * Builds the ongoing lock-screen recording notification: app name + status text, with a
 * running chronometer while recording or the frozen elapsed time while paused.
 */
class RecordingNotificationBuilder(private val context: Context) {
    private val notificationManager =
        context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    /**
     * Decoded once, on the first build; if the drawable cannot be loaded the value is null and
     * build sets no large icon.
     */
    private val largeIcon: Bitmap? by lazy {
        ContextCompat.getDrawable(context, R.mipmap.ic_launcher)?.toBitmap()
    }

    /**
     * FLAG_UPDATE_CURRENT with a fixed request code reuses one PendingIntent across builds, and
     * FLAG_IMMUTABLE meets the mutability flag Android 12+ requires.
     */
    private val contentPendingIntent: PendingIntent by lazy {
        val openIntent = Intent(context, MainActivity::class.java).apply {
            action = Intent.ACTION_MAIN
            addCategory(Intent.CATEGORY_LAUNCHER)
            // SINGLE_TOP with CLEAR_TOP brings an existing MainActivity forward instead of
            // stacking a new copy, and NEW_TASK allows a launch from outside an activity.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or
                Intent.FLAG_ACTIVITY_SINGLE_TOP or
                Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        PendingIntent.getActivity(
            context,
            RecordingNotificationConstants.REQUEST_OPEN_APP,
            openIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
    }

    init {
        createNotificationChannelIfNeeded()
    }

    fun build(state: RecordingNotificationState): Notification {
        val builder = NotificationCompat.Builder(context, RecordingNotificationConstants.CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification_recording)
            .apply { largeIcon?.let { setLargeIcon(it) } }
            .setContentTitle(state.appName)
            .setContentText(state.statusText)
            .setContentIntent(contentPendingIntent)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setSilent(true)
            .setLocalOnly(false)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)

        // Paused: the chronometer is off and the subtext shows the frozen time, e.g.
        // accumulatedSeconds 3725 gives "1:02:05".
        if (state.isPaused) {
            builder.setUsesChronometer(false)
                .setShowWhen(false)
                .setSubText(state.formattedElapsedTime())
        } else {
            // Running: the chronometer counts up from this anchor, e.g. segment start T with 90
            // accumulated seconds gives T minus 90000 ms, so it reads 1:30 at T.
            builder.setWhen(state.chronometerAnchorWallClockMs())
                .setUsesChronometer(true)
                .setShowWhen(true)
        }

        return builder.build()
    }

    /**
     * Notifying again with the same ID replaces the shown notification, and setOnlyAlertOnce keeps
     * updates from alerting again.
     */
    fun show(notification: Notification, notificationId: Int = RecordingNotificationConstants.NOTIFICATION_ID) {
        notificationManager.notify(notificationId, notification)
    }

    private fun createNotificationChannelIfNeeded() {
        // Channels exist only from Android 8.0; below that the builder priority and visibility
        // settings apply.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return

        // Remove channels left over from earlier versions before creating the current one.
        notificationManager.deleteNotificationChannel(RecordingNotificationConstants.LEGACY_CHANNEL_ID)
        notificationManager.deleteNotificationChannel(RecordingNotificationConstants.LEGACY_CHANNEL_ID_V2)

        val channel = NotificationChannel(
            RecordingNotificationConstants.CHANNEL_ID,
            RecordingNotificationConstants.CHANNEL_NAME,
            NotificationManager.IMPORTANCE_HIGH,
        ).apply {
            // Sound and vibration are off here as well as on the builder, because from Android 8.0
            // the channel settings decide them.
            description = "Recording status on lock screen"
            setShowBadge(false)
            setSound(null, null)
            enableVibration(false)
            lockscreenVisibility = Notification.VISIBILITY_PUBLIC
        }

        notificationManager.createNotificationChannel(channel)
    }
}
