/*
 * Foreground service that holds foreground state during a background upload, showing an ongoing,
 * low-priority notification with indeterminate progress. It does no upload work itself. A plain
 * start promotes it to the foreground, and an ACTION_STOP intent stops it.
 */
package com.dortelix.valmerex

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat

class UploadForegroundService : Service() {
    companion object {
        const val CHANNEL_ID = "valmerex_bg_upload"
        const val NOTIFICATION_ID = 2001
        const val ACTION_STOP = "com.dortelix.valmerex.bg_upload.STOP"

        fun createNotificationChannel(context: Context) {
            // Notification channels exist only from API 26. Creating a channel whose id already
            // exists does not reset settings the user has changed, so this can run on every
            // onCreate.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val channel =
                    NotificationChannel(
                        CHANNEL_ID,
                        context.getString(R.string.notif_upload_channel_name),
                        NotificationManager.IMPORTANCE_LOW,
                    )
                channel.description = context.getString(R.string.notif_upload_channel_desc)
                channel.setShowBadge(false)
                val nm = context.getSystemService(NotificationManager::class.java)
                nm?.createNotificationChannel(channel)
            }
        }

        /**
         * The default message is read from string resources. setProgress(0, 0, true) draws an
         * indeterminate bar rather than a percentage.
         */
        fun buildNotification(
            context: Context,
            message: String = context.getString(R.string.notif_upload_uploading_recording),
        ): Notification =
            NotificationCompat.Builder(context, CHANNEL_ID)
                .setContentTitle("Valmerex")
                .setContentText(message)
                .setSmallIcon(android.R.drawable.stat_sys_upload)
                .setOngoing(true)
                .setProgress(0, 0, true)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .build()
    }

    override fun onCreate() {
        super.onCreate()
        createNotificationChannel(this)
    }

    override fun onStartCommand(
        intent: Intent?,
        flags: Int,
        startId: Int,
    ): Int {
        // Stop requests arrive as start intents. Returning START_NOT_STICKY keeps the system from
        // recreating the service after this stop.
        if (intent?.action == ACTION_STOP) {
            stopSelf()
            return START_NOT_STICKY
        }

        startForeground(NOTIFICATION_ID, buildNotification(this))
        // START_STICKY lets the system restart the service after it is killed, redelivering a null
        // intent. A null intent is not ACTION_STOP, so it reaches startForeground again.
        return START_STICKY
    }

    /**
     * Binding is not supported; only started use is handled.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        super.onDestroy()
    }
}
