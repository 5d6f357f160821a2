/*
 * Keeps the process running as a foreground service with an ongoing low-priority notification
 * while audio is imported. onCreate registers the notification channel, onStartCommand promotes
 * the service with a foreground type chosen by API level, and onDestroy removes the notification.
 * A null intent, a failed promotion or a system timeout ends the service. START_NOT_STICKY keeps
 * the system from recreating it on its own.
 */
package com.dortelix.valmerex

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.util.Log
import androidx.core.app.NotificationCompat

class AudioImportForegroundService : Service() {
  companion object {
    private const val TAG = "AudioImportFgService"
    const val NOTIFICATION_ID = 3002
    const val CHANNEL_ID = "valmerex_audio_import"
  }

  private val notificationManager: NotificationManager by lazy {
    getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
  }

  override fun onBind(intent: Intent?): IBinder? = null

  override fun onCreate() {
    super.onCreate()
    createNotificationChannel()
  }

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    // A null intent carries no start request, so the service stops without showing anything.
    if (intent == null) {
      stopSelf()
      return START_NOT_STICKY
    }

    val notification = buildNotification()
    try {
      // API 35 and later use the media-processing type, 29 to 34 use data sync, and older versions
      // take no type argument.
      if (Build.VERSION.SDK_INT >= 35) {
        startForeground(
          NOTIFICATION_ID,
          notification,
          ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROCESSING
        )
      } else if (Build.VERSION.SDK_INT >= 29) {
        startForeground(
          NOTIFICATION_ID,
          notification,
          ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
        )
      } else {
        @Suppress("DEPRECATION")
        startForeground(NOTIFICATION_ID, notification)
      }
    } catch (e: Exception) {
      Log.w(TAG, "startForeground failed, abort audio import guard: ${e.javaClass.simpleName} ${e.message}")
      stopSelf()
      return START_NOT_STICKY
    }

    Log.i(TAG, "Audio import foreground service started")
    return START_NOT_STICKY
  }

  /**
   * The system calls this when the foreground type's allowed running time is used up, and the
   * service stops itself in response.
   */
  override fun onTimeout(startId: Int, fgsType: Int) {
    Log.w(TAG, "audio import foreground service timed out, stopping guard")
    stopSelf()
  }

  override fun onDestroy() {
    stopForeground(STOP_FOREGROUND_REMOVE)
    // Also cancels the notification by id, in case it is still showing after stopForeground.
    notificationManager.cancel(NOTIFICATION_ID)
    super.onDestroy()
  }

  private fun createNotificationChannel() {
    // Notification channels exist only from Android O, and older versions ignore the channel id
    // given to the builder.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      val channel = NotificationChannel(
        CHANNEL_ID,
        getString(R.string.notif_audio_import_title),
        NotificationManager.IMPORTANCE_LOW
      ).apply {
        description = getString(R.string.notif_audio_import_text)
        setShowBadge(false)
      }
      notificationManager.createNotificationChannel(channel)
    }
  }

  private fun buildNotification(): Notification {
    // Tapping the notification opens MainActivity. CLEAR_TOP removes activities above an existing
    // instance instead of stacking a new one.
    val openIntent = Intent(this, MainActivity::class.java).apply {
      flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
    }
    // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across builds.
    // FLAG_IMMUTABLE keeps its intent from being altered by the receiving side.
    val openPendingIntent = PendingIntent.getActivity(
      this,
      0,
      openIntent,
      PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    )

    return NotificationCompat.Builder(this, CHANNEL_ID)
      .setContentTitle(getString(R.string.notif_audio_import_title))
      .setContentText(getString(R.string.notif_audio_import_text))
      .setSmallIcon(android.R.drawable.stat_sys_download_done)
      .setContentIntent(openPendingIntent)
      .setOngoing(true)
      .setPriority(NotificationCompat.PRIORITY_LOW)
      .setCategory(NotificationCompat.CATEGORY_SERVICE)
      .build()
  }
}
