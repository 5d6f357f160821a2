package com.dortelix.valmerex

import android.app.Application
import android.app.Service
import android.content.Intent
import dartside.AppRunner
import dartside.DartSide
import dartside.Reply
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

@RunWith(AppRunner::class)
class ForegroundServicesTest {
    private val recording = "com.dortelix.memoketai/recording_service"
    private val dart = DartSide()

    @Before
    fun launch() {
        dart.launch()
    }

    private fun notification(id: Int) = dart.notifications().firstOrNull { it["id"] == id }

    private fun <T : Service> assertForeground(type: Class<T>, notificationId: Int): T {
        val service = dart.service(type)
        assertNotNull(type.simpleName, service)
        assertEquals(notificationId, shadowOf(service!!).lastForegroundNotificationId)
        assertNotNull(notification(notificationId))
        return service
    }

    private fun guardService(begin: Pair<String, String>, end: Pair<String, String>, type: Class<out Service>, notificationId: Int) {
        assertEquals(Reply.Success(true), dart.call(begin.first, begin.second))
        assertForeground(type, notificationId)
        assertEquals(Reply.Success(true), dart.call(end.first, end.second))
        assertNull(dart.service(type))
        assertNull(notification(notificationId))
    }

    @Test
    fun wifiTransferForegroundBeginsAndEnds() =
        guardService(recording to "beginWifiTransferForeground", recording to "endWifiTransferForeground", WifiTransferForegroundService::class.java, 3001)

    @Test
    fun audioImportForegroundBeginsAndEnds() =
        guardService(recording to "beginAudioImportForeground", recording to "endAudioImportForeground", AudioImportForegroundService::class.java, 3002)

    @Test
    fun voiceProfileRecordingStartsAndStops() {
        val channel = "com.dortelix.valmerex/voice_profile_recording"
        guardService(channel to "start", channel to "stop", VoiceProfileRecordingService::class.java, 3003)
        assertEquals(Reply.NotImplemented, dart.call(channel, "pause"))
    }

    @Test
    fun recordingLiveActivityRunsPausesAndEnds() {
        val segmentStart = System.currentTimeMillis() - 5_000
        val start = mapOf("appName" to "Valmerex", "statusText" to "Recording", "accumulatedSeconds" to 90, "isPaused" to false, "segmentStartUnixMs" to segmentStart)
        assertEquals(Reply.Success(true), dart.call(recording, "startRecordingLiveActivity", start))
        assertForeground(RecordingForegroundService::class.java, 1001)
        val running = notification(1001)!!
        assertEquals("Valmerex", running["title"])
        assertEquals("Recording", running["text"])
        assertEquals(segmentStart - 90_000, running["chronometer"])
        assertTrue(RecordingSessionStore.isActive(dart.context))

        dart.call(recording, "updateRecordingLiveActivity", start + mapOf("isPaused" to true, "accumulatedSeconds" to 125, "statusText" to "Paused"))
        val paused = notification(1001)!!
        assertEquals("2:05", paused["subText"])
        assertNull(paused["chronometer"])
        assertEquals("Paused", paused["text"])

        dart.call(recording, "updateNotification", mapOf("elapsedSeconds" to 61, "status" to "paused"))
        assertEquals("1:01", notification(1001)!!["subText"])

        assertEquals(Reply.Success(true), dart.call(recording, "endRecordingLiveActivity"))
        assertNull(dart.service(RecordingForegroundService::class.java))
    }

    @Test
    fun legacyStartAndCleanupOfAStaleSession() {
        val before = System.currentTimeMillis()
        assertEquals(Reply.Success(true), dart.call(recording, "startForegroundService"))
        assertForeground(RecordingForegroundService::class.java, 1001)
        assertTrue((notification(1001)!!["chronometer"] as Long) >= before)
        assertEquals(Reply.Success(true), dart.call(recording, "stopForegroundService"))
        assertNull(dart.service(RecordingForegroundService::class.java))

        RecordingSessionStore.markActive(dart.context, true)
        assertEquals(Reply.Success(true), dart.call(recording, "cleanupRecordingLiveActivityIfNeeded"))
        assertFalse(RecordingSessionStore.isActive(dart.context))
    }

    @Test
    fun refreshLoopAndScreenOffRepostTheNotification() {
        dart.call(recording, "startRecordingLiveActivity", mapOf("appName" to "Valmerex", "statusText" to "Recording"))
        val manager = dart.context.getSystemService(android.app.NotificationManager::class.java)!!
        manager.cancelAll()
        dart.runFor(15_000)
        assertNotNull(notification(1001))

        manager.cancelAll()
        dart.context.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))
        dart.runFor(1_000)
        assertNotNull(notification(1001))
    }

    @Test
    fun refreshWithNoSessionGoesForegroundOnceAndStops() {
        RecordingForegroundService.requestRefresh(dart.context)
        val intent = shadowOf(dart.context as Application).nextStartedService
        val service = Robolectric.buildService(RecordingForegroundService::class.java, intent).create().startCommand(0, 1).get()
        assertEquals(1001, shadowOf(service).lastForegroundNotificationId)
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    @Test
    fun deviceRecordingNotificationStartsUpdatesAndStops() {
        val method = "syncDeviceRecordingNotification"
        val arguments = mapOf("appName" to "Valmerex", "statusText" to "Device recording", "accumulatedSeconds" to 0, "isPaused" to false)
        assertEquals(Reply.Success("started"), dart.call(recording, method, arguments))
        assertForeground(DeviceRecordingForegroundService::class.java, 1002)
        assertEquals(Reply.Success("updated"), dart.call(recording, method, arguments + ("statusText" to "Still recording")))
        assertEquals("Still recording", notification(1002)!!["text"])
        assertEquals(Reply.Success("stop_requested"), dart.call(recording, method, null))
        assertNull(dart.service(DeviceRecordingForegroundService::class.java))
    }
}
