/*
 * Keeps the process running as a foreground service with an ongoing low-priority notification
 * while recordings are transferred from the device over Wi-Fi. A null intent, a failed promotion
 * or a system timeout ends the service, and START_NOT_STICKY keeps the system from recreating it.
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

class WifiTransferForegroundService : Service() {
  companion object {
    private const val TAG = "WifiTransferFgService"
    const val NOTIFICATION_ID = 3001
    const val CHANNEL_ID = "valmerex_wifi_transfer"
  }

  private val notificationManager: NotificationManager by lazy {
    getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
  }

  override fun onBind(intent: Intent?): IBinder? = null

  override fun onCreate() {
    super.onCreate()
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      val channel = NotificationChannel(
        CHANNEL_ID,
        getString(R.string.notif_wifi_transfer_title),
        NotificationManager.IMPORTANCE_LOW
      ).apply {
        description = getString(R.string.notif_wifi_transfer_text)
        setShowBadge(false)
      }
      notificationManager.createNotificationChannel(channel)
    }
  }

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    if (intent == null) {
      stopSelf()
      return START_NOT_STICKY
    }
    try {
      // API 29 and later pass the data-sync type; older versions take no type argument.
      if (Build.VERSION.SDK_INT >= 29) {
        startForeground(NOTIFICATION_ID, buildNotification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
      } else {
        startForeground(NOTIFICATION_ID, buildNotification())
      }
    } catch (e: Exception) {
      Log.w(TAG, "startForeground failed, abort wifi transfer guard: ${e.javaClass.simpleName} ${e.message}")
      stopSelf()
      return START_NOT_STICKY
    }
    Log.i(TAG, "WiFi transfer foreground service started")
    return START_NOT_STICKY
  }

  override fun onTimeout(startId: Int, fgsType: Int) {
    Log.w(TAG, "wifi transfer foreground service timed out, stopping guard")
    stopSelf()
  }

  override fun onDestroy() {
    stopForeground(STOP_FOREGROUND_REMOVE)
    notificationManager.cancel(NOTIFICATION_ID)
    super.onDestroy()
  }

  private fun buildNotification(): Notification {
    val openIntent = Intent(this, MainActivity::class.java).apply {
      flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
    }
    val openPendingIntent = PendingIntent.getActivity(
      this,
      0,
      openIntent,
      PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    )
    return NotificationCompat.Builder(this, CHANNEL_ID)
      .setContentTitle(getString(R.string.notif_wifi_transfer_title))
      .setContentText(getString(R.string.notif_wifi_transfer_text))
      .setSmallIcon(android.R.drawable.stat_sys_download)
      .setContentIntent(openPendingIntent)
      .setOngoing(true)
      .setPriority(NotificationCompat.PRIORITY_LOW)
      .setCategory(NotificationCompat.CATEGORY_SERVICE)
      .build()
  }
}
