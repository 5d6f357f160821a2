/*
 * Keeps a recording session's notification promoted by calling onPromote from a repeating
 * main-looper timer and from screen off, screen on and unlock broadcasts. Session state lives in
 * an in-memory flag mirrored through RecordingSessionStore. The timer, the receiver and the
 * delayed reposts each accept either source, so a session persisted as active still drives
 * promotion when the flag is false. The owning service calls attach once, beginSession and
 * endSession around each recording, and detach on teardown.
 */
package com.dortelix.valmerex

import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Handler
import android.os.Looper

class RecordingSessionController(
    private val service: Service,
    private val onPromote: () -> Unit,
) {
    private val mainHandler = Handler(Looper.getMainLooper())
    private var sessionActive = false
    private var screenReceiverRegistered = false

    /**
     * Self-rescheduling tick. While either source reports a session, it promotes and posts itself
     * again after REFRESH_INTERVAL_MS. Once both say inactive it does not repost, which ends the
     * loop. Setting sessionActive here adopts a session that was found only in the store.
     */
    private val refreshRunnable =
        object : Runnable {
            override fun run() {
                if (sessionActive || RecordingSessionStore.isActive(service)) {
                    sessionActive = true
                    onPromote()
                    mainHandler.postDelayed(this, RecordingNotificationConstants.REFRESH_INTERVAL_MS)
                }
            }
        }

    private val screenReceiver =
        object : BroadcastReceiver() {
            override fun onReceive(
                context: Context?,
                intent: Intent?,
            ) {
                if (!sessionActive && !RecordingSessionStore.isActive(service)) return
                when (intent?.action) {
                    Intent.ACTION_SCREEN_OFF -> {
                        onPromote()
                        // After screen off, promotion is repeated at 250 ms and 800 ms. endSession
                        // does not cancel these posts, but each one re-checks the session before
                        // promoting.
                        mainHandler.postDelayed({ repostIfSessionActive() }, 250)
                        mainHandler.postDelayed({ repostIfSessionActive() }, 800)
                    }

                    Intent.ACTION_SCREEN_ON,
                    Intent.ACTION_USER_PRESENT,
                    -> onPromote()
                }
            }
        }

    val isSessionActive: Boolean
        get() = sessionActive

    fun attach() {
        registerScreenReceiverIfNeeded()
    }

    /**
     * Ending the session first clears the persisted flag and the pending tick, and only then is
     * the receiver removed.
     */
    fun detach() {
        endSession()
        unregisterScreenReceiverIfNeeded()
    }

    fun beginSession() {
        sessionActive = true
        RecordingSessionStore.markActive(service, true)
        scheduleRefreshLoop()
    }

    fun endSession() {
        sessionActive = false
        RecordingSessionStore.markActive(service, false)
        mainHandler.removeCallbacks(refreshRunnable)
    }

    /**
     * Unlike beginSession, this sets only the in-memory flag and leaves the stored value as it is.
     */
    fun ensureRefreshLoopRunning() {
        if (!sessionActive) {
            sessionActive = true
        }
        scheduleRefreshLoop()
    }

    private fun repostIfSessionActive() {
        if (sessionActive || RecordingSessionStore.isActive(service)) onPromote()
    }

    private fun scheduleRefreshLoop() {
        // Removing first keeps at most one pending tick, so repeated calls restart the interval
        // rather than doubling the rate.
        mainHandler.removeCallbacks(refreshRunnable)
        mainHandler.postDelayed(refreshRunnable, RecordingNotificationConstants.REFRESH_INTERVAL_MS)
    }

    private fun registerScreenReceiverIfNeeded() {
        if (screenReceiverRegistered) return
        val filter =
            IntentFilter().apply {
                addAction(Intent.ACTION_SCREEN_OFF)
                addAction(Intent.ACTION_SCREEN_ON)
                addAction(Intent.ACTION_USER_PRESENT)
            }
        // API 33 added the overload that takes an export flag. Not exported means other apps
        // cannot deliver broadcasts to this receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            service.registerReceiver(screenReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            @Suppress("DEPRECATION")
            service.registerReceiver(screenReceiver, filter)
        }
        screenReceiverRegistered = true
    }

    private fun unregisterScreenReceiverIfNeeded() {
        if (!screenReceiverRegistered) return
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered. The exception is ignored so the flag still resets.
        try {
            service.unregisterReceiver(screenReceiver)
        } catch (_: IllegalArgumentException) {
        }
        screenReceiverRegistered = false
    }
}
