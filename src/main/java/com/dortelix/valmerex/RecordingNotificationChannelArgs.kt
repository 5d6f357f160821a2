/*
 * Moves recording arguments from a Flutter MethodCall into service Intent extras, and reads those
 * extras back into a RecordingNotificationState. The handler writes them with
 * applyRecordingExtras, and the reading methods build a new state from the intent plus the
 * previous one. Any field the intent lacks is filled from defaults or from the previous state. A
 * legacy reader handles the older elapsed-seconds and status update.
 */
package com.dortelix.valmerex

import android.content.Intent

import com.dortelix.valmerex.RecordingNotificationConstants.DEFAULT_APP_NAME
import com.dortelix.valmerex.RecordingNotificationConstants.DEFAULT_STATUS_TEXT
import com.dortelix.valmerex.RecordingNotificationConstants.EXTRA_ACCUMULATED_SECONDS
import com.dortelix.valmerex.RecordingNotificationConstants.EXTRA_APP_NAME
import com.dortelix.valmerex.RecordingNotificationConstants.EXTRA_ELAPSED_SECONDS
import com.dortelix.valmerex.RecordingNotificationConstants.EXTRA_IS_PAUSED
import com.dortelix.valmerex.RecordingNotificationConstants.EXTRA_LEGACY_STATUS
import com.dortelix.valmerex.RecordingNotificationConstants.EXTRA_SEGMENT_START_UNIX_MS
import com.dortelix.valmerex.RecordingNotificationConstants.EXTRA_SERVICE_TYPE
import com.dortelix.valmerex.RecordingNotificationConstants.EXTRA_STATUS_TEXT
import com.dortelix.valmerex.RecordingNotificationConstants.LEGACY_STATUS_PAUSED

import io.flutter.plugin.common.MethodCall

/**
 * Parse [MethodCall] arguments into [Intent] extras and back into [RecordingNotificationState].
 */
object RecordingNotificationChannelArgs {
    /**
     * Every extra is always written, using defaults for absent arguments. The exceptions are
     * segment start and service type, which are left absent so the reader can tell "not sent" from
     * a value.
     */
    fun applyRecordingExtras(intent: Intent, call: MethodCall) {
        intent.putExtra(
            EXTRA_APP_NAME,
            call.argument<String>("appName") ?: DEFAULT_APP_NAME,
        )
        intent.putExtra(
            EXTRA_STATUS_TEXT,
            call.argument<String>("statusText") ?: DEFAULT_STATUS_TEXT,
        )
        intent.putExtra(EXTRA_ACCUMULATED_SECONDS, call.argument<Int>("accumulatedSeconds") ?: 0)
        intent.putExtra(EXTRA_IS_PAUSED, call.argument<Boolean>("isPaused") ?: false)
        // Read as Number and converted, because Flutter sends a Dart int as Integer or Long
        // depending on its size.
        call.argument<Number>("segmentStartUnixMs")?.toLong()?.let {
            intent.putExtra(EXTRA_SEGMENT_START_UNIX_MS, it)
        }
        call.argument<String>("serviceType")?.let {
            intent.putExtra(EXTRA_SERVICE_TYPE, it)
        }
    }

    fun readStateFromIntent(
        intent: Intent,
        previous: RecordingNotificationState,
    ): RecordingNotificationState {
        val appName = intent.getStringExtra(EXTRA_APP_NAME) ?: DEFAULT_APP_NAME
        val statusText = intent.getStringExtra(EXTRA_STATUS_TEXT) ?: DEFAULT_STATUS_TEXT
        val accumulated = intent.getIntExtra(EXTRA_ACCUMULATED_SECONDS, 0)
        val isPaused = intent.getBooleanExtra(EXTRA_IS_PAUSED, false)
        // An absent service type keeps the previous one, since applyRecordingExtras only writes it
        // when sent.
        val serviceType = intent.getStringExtra(EXTRA_SERVICE_TYPE) ?: previous.serviceType
        // An explicit start wins; otherwise a running update keeps the previous segment start so
        // the chronometer does not jump, e.g. previous start 1000 stays 1000, and only with no
        // previous start does it begin now.
        val segmentStart = when {
            // If the extra exists but is not a long, getLongExtra returns the current time.
            intent.hasExtra(EXTRA_SEGMENT_START_UNIX_MS) ->
                intent.getLongExtra(EXTRA_SEGMENT_START_UNIX_MS, System.currentTimeMillis())
            isPaused -> null
            else -> previous.segmentStartUnixMs ?: System.currentTimeMillis()
        }

        // A paused state always gets a null segment start, even if one was sent.
        return RecordingNotificationState(
            appName = appName,
            statusText = statusText,
            accumulatedSeconds = accumulated,
            isPaused = isPaused,
            segmentStartUnixMs = if (isPaused) null else segmentStart,
            serviceType = serviceType,
        )
    }

    fun readLegacyUpdateFromIntent(
        intent: Intent,
        previous: RecordingNotificationState,
    ): RecordingNotificationState? {
        // -1 marks an intent without this extra; the null return lets the caller tell a legacy
        // update from another intent.
        val elapsedSeconds = intent.getIntExtra(EXTRA_ELAPSED_SECONDS, -1)
        if (elapsedSeconds < 0) return null

        // Only the exact "paused" status pauses; an absent or other status counts as running.
        val isPaused = intent.getStringExtra(EXTRA_LEGACY_STATUS) == LEGACY_STATUS_PAUSED
        // copy keeps the previous name, status text and service type, and replaces only the time
        // fields.
        return previous.copy(
            accumulatedSeconds = elapsedSeconds,
            isPaused = isPaused,
            segmentStartUnixMs = if (isPaused) null else {
                previous.segmentStartUnixMs ?: System.currentTimeMillis()
            },
        )
    }
}
