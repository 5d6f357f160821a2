/*
 * Keeps the process running as a foreground service with an ongoing low-priority notification
 * that opens MainActivity. onCreate registers the notification channel, onStartCommand promotes
 * the service with its foreground type from API 29 (no type below), and onDestroy removes the
 * notification. A null intent, a failed promotion or a system timeout ends the service.
 * START_NOT_STICKY keeps the system from recreating it on its own.
 */
package com.dortelix.valmerex

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder
import android.util.Log
import androidx.core.app.NotificationCompat

abstract class GuardForegroundService(
  private val tag: String,
  private val notificationId: Int,
  private val channelId: String,
  private val titleRes: Int,
  private val textRes: Int,
  private val smallIcon: Int,
  private val foregroundServiceType: Int,
) : Service() {
  private val notificationManager: NotificationManager by lazy {
    getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
  }

  override fun onBind(intent: Intent?): IBinder? = null

  override fun onCreate() {
    super.onCreate()
    // Notification channels exist only from Android O, and older versions ignore the channel id
    // given to the builder.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      val channel = NotificationChannel(channelId, getString(titleRes), NotificationManager.IMPORTANCE_LOW).apply {
        description = getString(textRes)
        setShowBadge(false)
      }
      notificationManager.createNotificationChannel(channel)
    }
  }

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    // A null intent carries no start request, so the service stops without showing anything.
    if (intent == null) {
      stopSelf()
      return START_NOT_STICKY
    }
    try {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        startForeground(notificationId, buildNotification(), foregroundServiceType)
      } else {
        @Suppress("DEPRECATION")
        startForeground(notificationId, buildNotification())
      }
    } catch (e: Exception) {
      Log.w(tag, "startForeground failed, stopping: ${e.javaClass.simpleName} ${e.message}")
      stopSelf()
      return START_NOT_STICKY
    }
    Log.i(tag, "foreground service started")
    return START_NOT_STICKY
  }

  /**
   * The system calls this when the foreground type's allowed running time is used up, and the
   * service stops itself in response.
   */
  override fun onTimeout(startId: Int, fgsType: Int) {
    Log.w(tag, "foreground service timed out, stopping")
    stopSelf()
  }

  override fun onDestroy() {
    stopForeground(STOP_FOREGROUND_REMOVE)
    // Also cancels the notification by id, in case it is still showing after stopForeground.
    notificationManager.cancel(notificationId)
    super.onDestroy()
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
    return NotificationCompat.Builder(this, channelId)
      .setContentTitle(getString(titleRes))
      .setContentText(getString(textRes))
      .setSmallIcon(smallIcon)
      .setContentIntent(openPendingIntent)
      .setOngoing(true)
      .setPriority(NotificationCompat.PRIORITY_LOW)
      .setCategory(NotificationCompat.CATEGORY_SERVICE)
      .build()
  }
}
