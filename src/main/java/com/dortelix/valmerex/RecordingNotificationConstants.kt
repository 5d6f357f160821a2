/*
 * Holds the shared names that join the Flutter side, the channel handler, the argument parser, the
 * notification builder and the service. The method names must match the strings the Flutter side
 * calls, and the extra keys are the same as the Flutter argument names.
 */
package com.dortelix.valmerex

object RecordingNotificationConstants {
    const val NOTIFICATION_ID = 1001
    /**
     * The builder posts to this channel and deletes the two legacy IDs below.
     */
    const val CHANNEL_ID = "recording_lockscreen_v3"
    const val LEGACY_CHANNEL_ID = "recording_channel"
    const val LEGACY_CHANNEL_ID_V2 = "recording_lockscreen_v2"
    const val CHANNEL_NAME: String = "Recording"

    /**
     * 15 seconds, in milliseconds.
     */
    const val REFRESH_INTERVAL_MS = 15_000L
    /**
     * Request code of the tap PendingIntent; it is kept fixed so FLAG_UPDATE_CURRENT reuses the
     * same intent.
     */
    const val REQUEST_OPEN_APP = 1001

    const val ACTION_START = "com.dortelix.valmerex.recording.START"
    const val ACTION_UPDATE = "com.dortelix.valmerex.recording.UPDATE"
    const val ACTION_STOP = "com.dortelix.valmerex.recording.STOP"
    const val ACTION_REFRESH = "com.dortelix.valmerex.recording.REFRESH"
    const val ACTION_UPDATE_LEGACY = "UPDATE_NOTIFICATION"

    /**
     * Each key is also the Flutter argument name that applyRecordingExtras reads.
     */
    const val EXTRA_APP_NAME = "appName"
    const val EXTRA_STATUS_TEXT = "statusText"
    const val EXTRA_ACCUMULATED_SECONDS = "accumulatedSeconds"
    const val EXTRA_IS_PAUSED = "isPaused"
    const val EXTRA_SEGMENT_START_UNIX_MS = "segmentStartUnixMs"
    const val EXTRA_SERVICE_TYPE = "serviceType"

    /**
     * Extras used only by the legacy updateNotification path.
     */
    const val EXTRA_ELAPSED_SECONDS = "elapsedSeconds"
    const val EXTRA_LEGACY_STATUS = "status"

    const val DEFAULT_APP_NAME = "Valmerex"
    const val DEFAULT_STATUS_TEXT = "Recording…"
    /**
     * Microphone is the default service type of RecordingNotificationState.
     */
    const val SERVICE_TYPE_MICROPHONE = "microphone"
    const val SERVICE_TYPE_CONNECTED_DEVICE = "connectedDevice"

    /**
     * Only the paused value is compared when an update is read; recording is the handler default.
     */
    const val LEGACY_STATUS_RECORDING = "recording"
    const val LEGACY_STATUS_PAUSED = "paused"

    /**
     * handle claims only the names in this group.
     */
    const val METHOD_START_LIVE_ACTIVITY = "startRecordingLiveActivity"
    const val METHOD_UPDATE_LIVE_ACTIVITY = "updateRecordingLiveActivity"
    const val METHOD_END_LIVE_ACTIVITY = "endRecordingLiveActivity"
    const val METHOD_CLEANUP_LIVE_ACTIVITY = "cleanupRecordingLiveActivityIfNeeded"
    const val METHOD_START_FOREGROUND_SERVICE = "startForegroundService"
    const val METHOD_STOP_FOREGROUND_SERVICE = "stopForegroundService"
    const val METHOD_UPDATE_NOTIFICATION = "updateNotification"
}
