/*
 * Keeps a recording alive as a foreground service whose notification mirrors the current recording
 * state. Each intent action in onStartCommand merges new values into `state`, using the previous
 * state as the base. It starts, resumes or ends the session through RecordingSessionController,
 * and then usually re-posts the notification through promoteForegroundNotification. The controller
 * also calls that method back, so the notification can be redrawn between commands. attach in
 * onCreate is paired with detach in onDestroy.
 */
package com.dortelix.valmerex

import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.util.Log
import androidx.core.content.ContextCompat

class RecordingForegroundService : Service() {
    private lateinit var notificationBuilder: RecordingNotificationBuilder
    private lateinit var sessionController: RecordingSessionController
    /**
     * Survives across commands; each update reads from the intent on top of this value.
     */
    private var state: RecordingNotificationState = RecordingNotificationState()

    override fun onCreate() {
        super.onCreate()
        notificationBuilder = RecordingNotificationBuilder(this)
        // Lets the controller re-post the current notification, for example from its refresh loop.
        sessionController = RecordingSessionController(this) {
            promoteForegroundNotification()
        }
        sessionController.attach()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_START -> {
                // A start always clears the paused flag, whatever the intent carried.
                state = RecordingNotificationChannelArgs.readStateFromIntent(intent, state).copy(isPaused = false)
                sessionController.beginSession()
                promoteForegroundNotification()
                // START_STICKY lets the system recreate the service; a restart with a null intent
                // falls through to the default branch below.
                return START_STICKY
            }
            ACTION_UPDATE -> {
                // Unlike a start, the paused flag comes from the intent or the previous state.
                state = RecordingNotificationChannelArgs.readStateFromIntent(intent, state)
                if (!sessionController.isSessionActive) {
                    sessionController.beginSession()
                } else {
                    // The session is already running, so only the stored active flag is re-marked.
                    RecordingSessionStore.markActive(this, true)
                }
                promoteForegroundNotification()
                return START_STICKY
            }
            ACTION_UPDATE_LEGACY -> {
                val next = RecordingNotificationChannelArgs.readLegacyUpdateFromIntent(intent, state)
                // A null result means the legacy intent carried nothing usable; the state, session
                // and notification are left as they were.
                if (next != null) {
                    state = next
                    if (!sessionController.isSessionActive) {
                        sessionController.beginSession()
                    }
                    promoteForegroundNotification()
                }
                return START_STICKY
            }
            ACTION_REFRESH -> {
                // 仅在会话仍处于活动状态时恢复刷新循环和前台通知。
                if (sessionController.isSessionActive || RecordingSessionStore.isActive(this)) {
                    sessionController.ensureRefreshLoopRunning()
                    promoteForegroundNotification()
                    return START_STICKY
                }
                // With no session, the service still goes foreground once, as
                // startForegroundService requires, and then stops.
                promoteForegroundNotification()
                stopSelf()
                return START_NOT_STICKY
            }
            ACTION_STOP -> {
                // Ends the session before stopping; START_NOT_STICKY keeps the system from
                // restarting the service.
                sessionController.endSession()
                stopSelf()
                return START_NOT_STICKY
            }
        }
        // Reached for a null intent or an unknown action: a fresh state whose segment starts now,
        // and a new session.
        state = RecordingNotificationState(segmentStartUnixMs = System.currentTimeMillis())
        sessionController.beginSession()
        promoteForegroundNotification()
        return START_STICKY
    }

    override fun onDestroy() {
        sessionController.detach()
        // Removes the notification together with the foreground status.
        stopForeground(STOP_FOREGROUND_REMOVE)
        val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The same id passed to startForeground, so the recording notification is removed.
        manager.cancel(RecordingNotificationConstants.NOTIFICATION_ID)
        super.onDestroy()
    }

    /**
     * Builds the notification from the current `state` and makes the service foreground with it.
     * Every branch of onStartCommand passes through here except ACTION_STOP and a legacy update
     * with no usable data.
     */
    private fun promoteForegroundNotification() {
        val notification = notificationBuilder.build(state)
        try {
            // From API 29 the foreground service type is passed explicitly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(
                    RecordingNotificationConstants.NOTIFICATION_ID,
                    notification,
                    resolveForegroundServiceType(),
                )
            } else {
                startForeground(RecordingNotificationConstants.NOTIFICATION_ID, notification)
            }
        } catch (error: Exception) {
            // startForeground 失败时停止服务，而不是崩溃。
            Log.w(
                TAG,
                "startForeground failed, abort session: ${error::class.java.simpleName} ${error.message}",
            )
            stopSelf()
            return
        }
        // Reached only when startForeground succeeded.
        notificationBuilder.show(notification)
    }

    /**
     * 状态要求 connectedDevice 且 API 30+ 时使用 connectedDevice 类型，否则使用麦克风类型。
     */
    private fun resolveForegroundServiceType(): Int =
        if (state.serviceType == RecordingNotificationConstants.SERVICE_TYPE_CONNECTED_DEVICE &&
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
        ) {
            ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE
        } else {
            ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
        }

    companion object {
        private const val TAG = "RecordingFgService"
        private const val ACTION_START = "com.dortelix.valmerex.recording.START"
        private const val ACTION_UPDATE = "com.dortelix.valmerex.recording.UPDATE"
        private const val ACTION_UPDATE_LEGACY = "UPDATE_NOTIFICATION"
        private const val ACTION_REFRESH = "com.dortelix.valmerex.recording.REFRESH"
        private const val ACTION_STOP = "com.dortelix.valmerex.recording.STOP"

        /**
         * Started with startForegroundService, so the service must go foreground soon; the
         * ACTION_REFRESH branch does so in both of its paths.
         */
        fun requestRefresh(context: Context) {
            val intent = Intent(context, RecordingForegroundService::class.java).apply {
                action = ACTION_REFRESH
            }
            ContextCompat.startForegroundService(context, intent)
        }
    }
}
