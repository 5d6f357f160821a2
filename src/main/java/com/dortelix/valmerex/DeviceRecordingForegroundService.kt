/*
 * Shows a connected-device recording notification from a foreground service, driven by Flutter
 * method calls. sync stops the service when the call has no arguments, redraws the notification in
 * place when an instance is running, and otherwise starts the service with a ResultReceiver in the
 * intent. onStartCommand promotes the service to the foreground and replies through that receiver
 * with success or the exception's class name. The receiver then completes the Flutter result on
 * the main looper. The companion's active field points at the promoted instance and is cleared on
 * stop or destroy.
 */
package com.dortelix.valmerex

import android.app.Notification
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.ResultReceiver
import android.util.Log
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import androidx.core.content.IntentCompat
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class DeviceRecordingForegroundService : Service() {
  private val builder by lazy {
    RecordingNotificationBuilder(this)
  }

  override fun onStartCommand(
    intent: Intent?,
    flags: Int,
    startId: Int
  ): Int {
    // Without a reply receiver the caller could never learn the outcome, so such starts are
    // stopped at once.
    val reply =
      intent?.let {
        IntentCompat.getParcelableExtra(it, REPLY, ResultReceiver::class.java)
      }
    if (intent == null || reply == null) {
      stopSelf(startId)
      return START_NOT_STICKY
    }
    try {
      ServiceCompat.startForeground(
        this,
        NOTIFICATION_ID,
        notification(intent),
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
          ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE
        } else {
          0
        },
      )
      // Set only after promotion succeeds, so sync sees an instance only once its notification is
      // in the foreground.
      active = this
      reply.send(RESULT_SUCCESS, null)
      Log.i(TAG, "Gem recording foreground service started")
    } catch (error: RuntimeException) {
      Log.w(TAG, "Gem recording foreground service rejected", error)
      reply.send(
        RESULT_ERROR,
        Bundle().apply { putString(ERROR, error.javaClass.simpleName) },
      )
      // stopSelf(startId) stops the service only if no newer start request has arrived since this
      // one.
      stopSelf(startId)
    }
    return START_NOT_STICKY
  }

  private fun notification(intent: Intent): Notification =
    builder.build(
      RecordingNotificationChannelArgs.readStateFromIntent(
        intent,
        RecordingNotificationState(),
      ),
    )

  override fun onDestroy() {
    // Compares identity so that destroying an older instance does not clear a newer one.
    if (active === this) active = null
    ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
    super.onDestroy()
  }

  override fun onBind(intent: Intent?): IBinder? = null

  companion object {
    private const val RESULT_SUCCESS = 1
    private const val RESULT_ERROR = 0
    private const val NOTIFICATION_ID = 1002
    private const val REPLY = "reply"
    private const val ERROR = "error"
    private const val TAG = "GemRecordingFgService"

    private var active: DeviceRecordingForegroundService? = null

    fun stop(context: Context) {
      context.stopService(Intent(context, DeviceRecordingForegroundService::class.java))
      // Cleared right away, so a sync just after stop starts a fresh service instead of updating
      // the stopping one.
      active = null
    }

    fun sync(context: Context, call: MethodCall, result: MethodChannel.Result) {
      try {
        if (call.arguments == null) {
          stop(context)
          result.success("stop_requested")
          return
        }
        val intent = Intent(context, DeviceRecordingForegroundService::class.java)
        RecordingNotificationChannelArgs.applyRecordingExtras(intent, call)
        val service = active
        if (service != null) {
          // Reposts the notification under the same id on the running instance without sending
          // another start request.
          service.builder.show(service.notification(intent), NOTIFICATION_ID)
          result.success("updated")
          return
        }
        val receiver = object : ResultReceiver(Handler(Looper.getMainLooper())) {
          override fun onReceiveResult(resultCode: Int, resultData: Bundle?) {
            if (resultCode == RESULT_SUCCESS) {
              result.success("started")
            } else {
              // The error code is the exception class name sent by the service, or
              // promotion_failed when the bundle lacks it.
              result.error(resultData?.getString(ERROR) ?: "promotion_failed", null, null)
            }
          }
        }
        intent.putExtra(REPLY, receiver)
        ContextCompat.startForegroundService(context, intent)
      } catch (error: RuntimeException) {
        Log.w(TAG, "Gem recording notification request failed", error)
        result.error(error.javaClass.simpleName, null, null)
      }
    }
  }
}
