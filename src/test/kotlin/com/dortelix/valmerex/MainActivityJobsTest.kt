package com.dortelix.valmerex

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Vibrator
import android.os.VibratorManager
import android.provider.MediaStore
import android.provider.Settings
import android.telephony.TelephonyManager
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import dartside.AppRunner
import dartside.DartSide
import dartside.Reply
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

@RunWith(AppRunner::class)
class MainActivityJobsTest {
    private val dart = DartSide()
    private val launch = "com.dortelix.memoketai/notification_launch"
    private val mediaStore = "com.dortelix.memoketai/media_store"
    private val upgrade = "com.dortelix.valmerex/app_upgrade"

    private fun launchIntent(extras: Map<String, String>) =
        Intent(org.robolectric.RuntimeEnvironment.getApplication(), MainActivity::class.java).apply {
            extras.forEach { (key, value) -> putExtra(key, value) }
        }

    @Test
    fun launchIntentExtrasAreHandedToDartOnce() {
        dart.launch(launchIntent(mapOf("route" to "/note/7")).putExtra("count", 5))
        val payload = JSONObject(dart.value(launch, "getAndClearLastNotificationIntentExtras") as String)
        assertEquals("onCreate", payload.getString("source"))
        assertEquals("/note/7", payload.getJSONObject("extras").getString("route"))
        assertEquals("5", payload.getJSONObject("extras").getString("count"))
        assertNull(dart.value(launch, "getAndClearLastNotificationIntentExtras"))

        dart.deliverIntent(launchIntent(mapOf("route" to "/first")))
        dart.deliverIntent(launchIntent(mapOf("trace-startup" to "true")))
        val kept = JSONObject(dart.value(launch, "getAndClearLastNotificationIntentExtras") as String)
        assertEquals("onNewIntent", kept.getString("source"))
        assertEquals("/first", kept.getJSONObject("extras").getString("route"))

        val shared = Uri.parse("content://media/external/audio/media/12")
        dart.deliverIntent(Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, shared))
        assertEquals(shared.toString(), dart.value(mediaStore, "getAndClearLastSharedContentUri"))
        assertNull(dart.value(mediaStore, "getAndClearLastSharedContentUri"))
    }

    private fun overlayCount() = dart.activity.findViewById<ViewGroup>(android.R.id.content)!!.childCount

    @Test
    fun localeChangeRecreatesAFrameLaterUnlessSwitchedBack() {
        dart.launch()
        dart.changeLocale("en-US")
        dart.runFor(100)
        val first = dart.activity
        val children = overlayCount()

        dart.changeLocale("fr-FR")
        assertEquals(children + 1, overlayCount())
        dart.changeLocale("en-US")
        assertEquals(children, overlayCount())
        dart.runFor(100)
        assertSame(first, dart.activity)

        dart.changeLocale("fr-FR")
        assertSame(first, dart.activity)
        dart.runFor(100)
        assertNotSame(first, dart.activity)
    }

    @Test
    fun appUpgradeInstallSourceAndApkInstall() {
        dart.launch()
        val packages = shadowOf(dart.context.packageManager)
        assertEquals("manual_apk", dart.value(upgrade, "getInstallSource"))
        packages.setInstallSourceInfo(dart.context.packageName, "com.android.vending", "com.android.vending")
        assertEquals("google_play", dart.value(upgrade, "getInstallSource"))

        assertEquals("INVALID_ARGS", (dart.call(upgrade, "installApk", mapOf("apkPath" to " ")) as Reply.Error).code)
        assertEquals("file_missing", dart.value(upgrade, "installApk", mapOf("apkPath" to "/no/such.apk")))
        val apk = File(dart.context.cacheDir, "update.apk").apply { writeBytes(byteArrayOf(1, 2, 3)) }

        packages.setCanRequestPackageInstalls(false)
        assertEquals("permission_required", dart.value(upgrade, "installApk", mapOf("apkPath" to apk.path)))
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(dart.activity).nextStartedActivity.action)
        assertEquals("permission_required", dart.value(upgrade, "ensureInstallPermission"))
        shadowOf(dart.activity).nextStartedActivity

        packages.setCanRequestPackageInstalls(true)
        assertEquals("ok", dart.value(upgrade, "ensureInstallPermission"))
        assertEquals("ok", dart.value(upgrade, "installApk", mapOf("apkPath" to apk.path)))
        val view = shadowOf(dart.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("application/vnd.android.package-archive", view.type)
        assertEquals("com.dortelix.valmerex.fileprovider", view.data!!.authority)
    }

    class TimesProvider : ContentProvider() {
        var lastSelectionArgs: List<String>? = null

        override fun onCreate() = true

        override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor {
            lastSelectionArgs = selectionArgs?.toList()
            if (uri.authority == "media") {
                return MatrixCursor(arrayOf(MediaStore.Files.FileColumns.DATE_ADDED)).apply { if (selectionArgs?.first() == "/sdcard/a.m4a") addRow(arrayOf(1_700_000_000L)) }
            }
            return MatrixCursor(arrayOf("last_modified")).apply { addRow(arrayOf(1_600_000_000L)) }
        }

        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?) = 0
    }

    @Test
    fun importFileCreatedAtComesFromTheSourceOrTheMediaStore() {
        dart.launch()
        Robolectric.setupContentProvider(TimesProvider::class.java, "picked.docs")
        Robolectric.setupContentProvider(TimesProvider::class.java, "media")
        val file = mapOf("filePath" to "/sdcard/a.m4a", "fileName" to "a.m4a", "fileSize" to 10)
        assertEquals(1_600_000_000_000L, dart.value(mediaStore, "getImportFileCreatedAtMs", file + ("sourceUri" to "content://picked.docs/document/1")))
        assertEquals(1_700_000_000_000L, dart.value(mediaStore, "getImportFileCreatedAtMs", file))
        assertNull(dart.value(mediaStore, "getImportFileCreatedAtMs", file + ("fileSize" to -1)))
    }

    @Test
    fun vibrateClampsItsDurationAndNeedsAVibrator() {
        dart.launch()
        val vibrator = dart.context.getSystemService(VibratorManager::class.java)!!.defaultVibrator
        val channel = "com.dortelix.valmerex/vibrate"
        assertEquals(true, dart.value(channel, "vibrate", mapOf("durationMs" to 5000)))
        assertEquals(1000L, shadowOf(vibrator).milliseconds)
        assertEquals(true, dart.value(channel, "vibrate", mapOf("durationMs" to 5)))
        assertEquals(20L, shadowOf(vibrator).milliseconds)
        shadowOf(vibrator as Vibrator).setHasVibrator(false)
        assertEquals(false, dart.value(channel, "vibrate", mapOf("durationMs" to 100)))
    }

    @Test
    fun audioFocusReportsCallStatesUntilAbandoned() {
        dart.launch()
        val channel = "com.dortelix.valmerex/audio_focus"
        dart.listen("com.dortelix.valmerex/audio_focus_events")
        assertEquals(true, dart.value(channel, "requestFocus"))
        dart.setCallState(TelephonyManager.CALL_STATE_RINGING)
        assertEquals(true, dart.value(channel, "isInCall"))
        dart.setCallState(TelephonyManager.CALL_STATE_OFFHOOK)
        dart.setCallState(TelephonyManager.CALL_STATE_IDLE)
        assertEquals(false, dart.value(channel, "isInCall"))
        assertEquals(listOf("phone_ringing", "phone_offhook", "phone_idle"), dart.events.map { it.second }.takeLast(3))

        assertEquals(true, dart.value(channel, "abandonFocus"))
        val count = dart.events.size
        dart.setCallState(TelephonyManager.CALL_STATE_RINGING)
        assertEquals(count, dart.events.size)
    }

    @Test
    fun batteryOptimizationsInstallReferrerAndWebViews() {
        dart.launch()
        val battery = "com.dortelix.valmerex/recording_battery"
        assertEquals(false, dart.value(battery, "isIgnoringBatteryOptimizations"))
        shadowOf(dart.context.getSystemService(android.os.PowerManager::class.java)).setIgnoringBatteryOptimizations(dart.context.packageName, true)
        assertEquals(true, dart.value(battery, "isIgnoringBatteryOptimizations"))

        assertNull(dart.value("com.dortelix.valmerex/install_referrer", "getInstallReferrer"))

        val keyboard = "com.dortelix.valmerex/one_pager_editor_keyboard"
        val zoom = "com.dortelix.valmerex/general_h5_webview"
        assertEquals(false, dart.value(keyboard, "show"))
        assertEquals(false, dart.value(zoom, "applyGeneralH5ZoomSettings"))
        val webView = dart.showWebView(300, 400)
        assertEquals(true, dart.value(keyboard, "show"))
        assertTrue(shadowOf(dart.activity.getSystemService(InputMethodManager::class.java)).isSoftInputVisible)
        assertEquals(true, dart.value(zoom, "applyGeneralH5ZoomSettings"))
        assertTrue(webView.settings.useWideViewPort)
        assertTrue(webView.settings.builtInZoomControls)
    }

    @Test
    fun wifiSuggestionApprovalAnswersUntilTheActivityIsDestroyed() {
        dart.launch()
        val channel = "com.dortelix.valmerex/wifi_suggestion_approval"
        val status = dart.value(channel, "getApprovalStatus")
        assertTrue(status in setOf("unknown", "pending", "approved_by_user", "rejected_by_user", "approved_by_carrier_privilege"))
        assertEquals(Reply.NotImplemented, dart.call(channel, "approve"))
        val messenger = dart.messenger
        dart.controller.pause().stop().destroy()
        assertNull(messenger.methodHandlers[channel])
    }
}
