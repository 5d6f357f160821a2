/*
 * Routes Flutter method-channel calls about recording to RecordingForegroundService through
 * intents. handle claims only the seven known method names and returns false for the rest, so
 * another handler can take them. Start and update calls carry an action plus extras from
 * RecordingNotificationChannelArgs, while end and stop calls both just stop the service. Each
 * claimed call answers the Flutter side exactly once, with success or an error.
 */
package com.dortelix.valmerex

import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log

import androidx.core.content.ContextCompat

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

object RecordingNotificationChannelHandler {
    private val handledMethods = setOf(
        RecordingNotificationConstants.METHOD_START_LIVE_ACTIVITY,
        RecordingNotificationConstants.METHOD_UPDATE_LIVE_ACTIVITY,
        RecordingNotificationConstants.METHOD_END_LIVE_ACTIVITY,
        RecordingNotificationConstants.METHOD_CLEANUP_LIVE_ACTIVITY,
        RecordingNotificationConstants.METHOD_START_FOREGROUND_SERVICE,
        RecordingNotificationConstants.METHOD_STOP_FOREGROUND_SERVICE,
        RecordingNotificationConstants.METHOD_UPDATE_NOTIFICATION,
    )

    fun handle(context: Context, call: MethodCall, result: MethodChannel.Result): Boolean {
        // Returning false leaves the result unanswered, so the caller must pass the call on or
        // reply itself.
        if (call.method !in handledMethods) return false

        try {
            when (call.method) {
                RecordingNotificationConstants.METHOD_START_LIVE_ACTIVITY ->
                    startRecording(context, call)

                RecordingNotificationConstants.METHOD_UPDATE_LIVE_ACTIVITY ->
                    updateRecording(context, call)

                RecordingNotificationConstants.METHOD_END_LIVE_ACTIVITY ->
                    stopRecording(context)

                RecordingNotificationConstants.METHOD_CLEANUP_LIVE_ACTIVITY ->
                    cleanupIfOrphan(context)

                RecordingNotificationConstants.METHOD_START_FOREGROUND_SERVICE ->
                    startLegacyForegroundService(context)

                RecordingNotificationConstants.METHOD_STOP_FOREGROUND_SERVICE ->
                    stopRecording(context)

                RecordingNotificationConstants.METHOD_UPDATE_NOTIFICATION ->
                    updateLegacyNotification(context, call)
            }
            // Success means only that the intent or stop request was sent; the service handles it
            // later.
            result.success(true)
        } catch (e: Exception) {
            // Any exception from building or dispatching becomes a RECORDING_NOTIFICATION_ERROR
            // reply, and the method still counts as handled.
            result.error("RECORDING_NOTIFICATION_ERROR", e.message, null)
        }
        return true
    }

    private fun startRecording(context: Context, call: MethodCall) {
        val intent = recordingIntent(context, RecordingNotificationConstants.ACTION_START).apply {
            RecordingNotificationChannelArgs.applyRecordingExtras(this, call)
        }
        startService(context, intent)
    }

    private fun updateRecording(context: Context, call: MethodCall) {
        val intent = recordingIntent(context, RecordingNotificationConstants.ACTION_UPDATE).apply {
            RecordingNotificationChannelArgs.applyRecordingExtras(this, call)
        }
        startService(context, intent)
    }

    private fun stopRecording(context: Context) {
        val intent = Intent(context, RecordingForegroundService::class.java)
        // The intent has no action, because stopService matches the service by component alone.
        context.stopService(intent)
    }

    /**
     * Clear persisted session state and stop any still-running recording service.
     */
    fun cleanupIfOrphan(context: Context) {
        // The flag is read before it is cleared, so the warning is logged only when a session was
        // still marked active.
        val wasActive = RecordingSessionStore.isActive(context)
        RecordingSessionStore.markActive(context, false)
        // The stop is sent whether or not a session was active.
        stopRecording(context)
        if (wasActive) {
            Log.w("RecordingFgService", "cleanupIfOrphan: stale active session cleared")
        }
    }

    private fun startLegacyForegroundService(context: Context) {
        // No action or extras are set, unlike the start path of the newer methods.
        val intent = Intent(context, RecordingForegroundService::class.java)
        startService(context, intent)
    }

    private fun updateLegacyNotification(context: Context, call: MethodCall) {
        // With these defaults the elapsed-seconds extra is always 0 or more, so
        // readLegacyUpdateFromIntent never returns null for these intents.
        val elapsedSeconds = call.argument<Int>("elapsedSeconds") ?: 0
        val status = call.argument<String>("status") ?: RecordingNotificationConstants.LEGACY_STATUS_RECORDING
        val intent = recordingIntent(context, RecordingNotificationConstants.ACTION_UPDATE_LEGACY).apply {
            putExtra(RecordingNotificationConstants.EXTRA_ELAPSED_SECONDS, elapsedSeconds)
            putExtra(RecordingNotificationConstants.EXTRA_LEGACY_STATUS, status)
        }
        startService(context, intent)
    }

    private fun recordingIntent(context: Context, action: String): Intent =
        Intent(context, RecordingForegroundService::class.java).apply {
            this.action = action
        }

    private fun startService(context: Context, intent: Intent) {
        // From Android 8.0 startForegroundService is used, which requires the service to call
        // startForeground soon after it starts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ContextCompat.startForegroundService(context, intent)
        } else {
            context.startService(intent)
        }
    }
}
