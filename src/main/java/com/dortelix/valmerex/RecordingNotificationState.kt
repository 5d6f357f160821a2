package com.dortelix.valmerex

/**
 * Immutable snapshot of the Android recording lock-screen notification.
 *
 * [segmentStartUnixMs] is the wall-clock instant of the start of the *current* active
 * recording segment (null while paused). Elapsed time is
 * `accumulatedSeconds + (now - segmentStartUnixMs)`, so it continues after pause → resume.
 */
data class RecordingNotificationState(
    val appName: String = RecordingNotificationConstants.DEFAULT_APP_NAME,
    val statusText: String = RecordingNotificationConstants.DEFAULT_STATUS_TEXT,
    val accumulatedSeconds: Int = 0,
    val isPaused: Boolean = false,
    val segmentStartUnixMs: Long? = null,
    val serviceType: String = RecordingNotificationConstants.SERVICE_TYPE_MICROPHONE,
) {
    /**
     * Chronometer base: the wall-clock instant at which the elapsed time would have been zero.
     */
    fun chronometerAnchorWallClockMs(): Long {
        // Example: 90 accumulated seconds with a segment starting at T gives an anchor of T−90,000
        // ms, so the chronometer reads 1:30 at T. With no segment start, "now" is used.
        val start = segmentStartUnixMs ?: System.currentTimeMillis()
        return start - accumulatedSeconds.toLong() * 1_000L
    }

    fun formattedElapsedTime(): String {
        // Negative values clamp to 0. Examples: 3725 formats as 1:02:05 and 125 as 2:05. The hour
        // field appears only from 3600 seconds up.
        val totalSeconds = accumulatedSeconds.coerceAtLeast(0)
        val hours = totalSeconds / 3600
        val minutes = (totalSeconds % 3600) / 60
        val seconds = totalSeconds % 60
        return if (hours > 0) {
            String.format("%d:%02d:%02d", hours, minutes, seconds)
        } else {
            String.format("%d:%02d", minutes, seconds)
        }
    }
}
