/*
 * Runs on the custom runner and calls the app's platform channels through DartSide, as the Dart
 * side would, then checks the replies. It covers the note image picker, the checkout dialog, the
 * store review request and the local Wi-Fi bridge. The launch before each test gives the plugins a
 * live activity. For long calls, send returns a function that stays null until the reply arrives.
 * Meanwhile runUntil pumps the app while the test answers started activities, dialogs or network
 * requests in the order the plugin issues them.
 */
package com.dortelix.valmerex

import android.graphics.Bitmap
import android.net.Uri
import android.net.wifi.WifiManager
import android.provider.Settings
import com.shopify.checkoutsheetkit.CheckoutSheetKitDialog
import com.shopify.checkoutsheetkit.lifecycleevents.CheckoutCompletedEvent
import dartside.AppRunner
import dartside.DartSide
import dartside.Reply
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowWifiInfo

@RunWith(AppRunner::class)
class PluginsAndBridgesTest {
    @get:Rule
    val folder = TemporaryFolder()
    private val dart = DartSide()
    private val wifi = "com.valmerex.valmerex_wifi_ios/android_wifi"

    @Before
    fun launch() {
        dart.launch()
    }

    /**
     * Casts to Reply.Error, so a success reply fails the test with a ClassCastException instead of
     * returning a code.
     */
    private fun errorCode(reply: Reply) = (reply as Reply.Error).code

    @Test
    fun imagePickerCopiesDecodableImagesAndCountsTheRest() {
        val channel = "com.dortelix.valmerex/note_image_picker"
        // A limit of zero is refused before any picker is started.
        assertEquals("invalid_limit", errorCode(dart.call(channel, "pickImages", mapOf("maxAssets" to 0))))

        val pick = dart.send(channel, "pickImages", mapOf("maxAssets" to 2))
        // While the first pick still waits for its activity result, a second pick is refused with
        // an error.
        assertEquals("already_active", errorCode(dart.call(channel, "pickImages", mapOf("maxAssets" to 2))))
        val png = folder.newFile("photo.png").apply {
            outputStream().use { Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        val text = folder.newFile("notes.txt").apply { writeText("not an image") }
        // Answers the pending picker with one real PNG and one text file; the text file cannot be
        // decoded as an image, so it is counted in skippedCount.
        dart.answerStartedForResult(true, listOf(Uri.fromFile(png), Uri.fromFile(text)))
        dart.runUntil(30_000) { pick() != null }
        val picked = (pick() as Reply.Success).value as Map<*, *>
        assertEquals(1, picked["skippedCount"])
        assertEquals(false, picked["cancelled"])
        // single() also proves that only the decodable image got a path.
        val copy = File((picked["paths"] as List<*>).single() as String)
        // The copy lands directly in the app cache directory and has the same bytes as the source
        // file.
        assertEquals(dart.context.cacheDir, copy.parentFile)
        assertTrue(copy.readBytes().contentEquals(png.readBytes()))

        val cancelled = dart.send(channel, "pickImages", mapOf("maxAssets" to 1))
        // A cancelled activity result comes back as a success with cancelled set to true, not as
        // an error.
        dart.answerStartedForResult(false)
        dart.runUntil(30_000) { cancelled() != null }
        assertEquals(true, ((cancelled() as Reply.Success).value as Map<*, *>)["cancelled"])
    }

    @Test
    fun checkoutIsCancelledWhenItsDialogClosesAndCompletedOnlyByTheProcessor() {
        val channel = "com.dortelix.valmerex/shopify_checkout"
        // An http URL and an https URL without a host are both refused with the plain result
        // failed, not with an error reply.
        assertEquals(Reply.Success("failed"), dart.call(channel, "presentCheckout", mapOf("checkoutUrl" to "http://shop.example/c/1")))
        assertEquals(Reply.Success("failed"), dart.call(channel, "presentCheckout", mapOf("checkoutUrl" to "https:///c/1")))

        val first = dart.send(channel, "presentCheckout", mapOf("checkoutUrl" to "https://shop.example/c/1"))
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        // While one checkout dialog is showing, a second request fails at once and leaves the
        // first dialog open.
        assertEquals(Reply.Success("failed"), dart.call(channel, "presentCheckout", mapOf("checkoutUrl" to "https://shop.example/c/2")))
        // Closing the dialog is what answers the first call with cancelled.
        assertTrue(dart.closeDialog())
        dart.runUntil(5_000) { first() != null }
        assertEquals(Reply.Success("cancelled"), first())

        val paid = dart.send(channel, "presentCheckout", mapOf("checkoutUrl" to "https://shop.example/c/3"))
        val dialog = ShadowDialog.getLatestDialog() as CheckoutSheetKitDialog
        // The processor's completed event yields completed, and the plugin then dismisses the
        // dialog itself.
        dialog.processor.onCheckoutCompleted(CheckoutCompletedEvent())
        dart.runUntil(5_000) { paid() != null }
        assertEquals(Reply.Success("completed"), paid())
        assertTrue(!dialog.isShowing)
    }

    @Test
    fun storeReviewFailsWithoutPlayStoreAndNeedsALiveActivity() {
        val channel = "com.dortelix.memoketai/store_review_request"
        // With the activity alive, the review flow itself fails in this environment; once the
        // activity is finished, the call fails earlier with activity_unavailable.
        assertEquals("play_flow_failed", errorCode(dart.call(channel, "requestReview")))
        dart.activity.finish()
        assertEquals("activity_unavailable", errorCode(dart.call(channel, "requestReview")))
    }

    @Test
    fun localOnlyWifiTriesThePlannedStepsInOrder() {
        // A blank SSID counts as empty; with no joined network, binding the process fails with a
        // reason instead of an error reply.
        assertEquals("ssid_empty", (dart.value(wifi, "requestLocalOnlyWifi", mapOf("ssid" to " ")) as Map<*, *>)["reason"])
        assertEquals("no_valmerex_network", (dart.value(wifi, "bindProcessToValmerexWifi", mapOf("use" to true)) as Map<*, *>)["reason"])

        val args = mapOf("ssid" to "Valmerex-1", "password" to "secret123", "bssid" to "02:00:00:00:00:01")
        val failing = dart.send(wifi, "requestLocalOnlyWifi", args)
        var answered = 0
        // Each pass pumps until the plugin either answers or has a network request to reject, and
        // every request is answered false; the ten-pass bound keeps the loop finite.
        while (failing() == null && answered < 10) {
            dart.runUntil(5_000) { failing() != null || dart.answerNetworkRequests(false) > 0 }
            answered++
        }
        val allFailed = (failing() as Reply.Success).value as Map<*, *>
        assertEquals("all_attempts_unavailable", allFailed["reason"])
        // Four rejected requests mean the plugin tried four planned steps before giving up.
        assertEquals(4, allFailed["stepsTried"])

        val succeeding = dart.send(wifi, "requestLocalOnlyWifi", args)
        // The first step is rejected and the second accepted, so the reply names the second step.
        dart.runUntil(5_000) { dart.answerNetworkRequests(false) > 0 }
        dart.runUntil(5_000) { dart.answerNetworkRequests(true) > 0 }
        dart.runUntil(5_000) { succeeding() != null }
        val joined = (succeeding() as Reply.Success).value as Map<*, *>
        assertEquals(true, joined["ok"])
        assertEquals("wpa2_ssid_noInternetCap", joined["step"])
        // Binding works once a network is held; after the release the same bind fails again, so
        // release drops the held network.
        assertEquals(true, (dart.value(wifi, "bindProcessToValmerexWifi", mapOf("use" to true)) as Map<*, *>)["ok"])
        assertEquals(true, (dart.value(wifi, "releaseValmerexLocalWifi") as Map<*, *>)["ok"])
        assertEquals("no_valmerex_network", (dart.value(wifi, "bindProcessToValmerexWifi", mapOf("use" to true)) as Map<*, *>)["reason"])
    }

    @Test
    fun savedNetworkSuggestionDisconnectAndPanel() {
        val manager = dart.context.getSystemService(WifiManager::class.java)!!
        // WifiConfiguration expects the SSID wrapped in double quotes.
        @Suppress("DEPRECATION")
        val saved = manager.addNetwork(android.net.wifi.WifiConfiguration().apply { SSID = "\"Home\"" })
        val info = ShadowWifiInfo.newInstance()
        shadowOf(info).setNetworkId(saved)
        // Making the saved network the current connection lets disableCurrentSavedWifiNetwork find
        // its id.
        shadowOf(manager).setConnectionInfo(info)
        val disabled = dart.value(wifi, "disableCurrentSavedWifiNetwork") as Map<*, *>
        assertEquals(listOf(saved), disabled["networkIds"])
        // Apps targeting Q and later may no longer disable saved networks: the platform says false.
        assertEquals(listOf(false), disabled["disableNetworkResults"])

        // Only the type is checked, because the platform decides the value.
        assertTrue(dart.value(wifi, "disconnectFromWifi") is Boolean)

        // An empty password is refused before any suggestion is added.
        assertEquals("ssid_or_password_empty", (dart.value(wifi, "addHotspotNetworkSuggestion", mapOf("ssid" to "Valmerex-1", "password" to "")) as Map<*, *>)["reason"])
        val suggested = dart.value(wifi, "addHotspotNetworkSuggestion", mapOf("ssid" to "Valmerex-1", "password" to "secret123")) as Map<*, *>
        assertEquals(true, suggested["ok"])
        assertEquals(WifiManager.STATUS_NETWORK_SUGGESTIONS_SUCCESS, suggested["status"])
        // A fresh suggestion is reported as pending approval on a separate channel.
        assertEquals("pending", dart.value("com.dortelix.valmerex/wifi_suggestion_approval", "getApprovalStatus"))

        assertEquals(true, dart.value(wifi, "openInternetConnectivityPanel"))
        assertEquals(Settings.Panel.ACTION_INTERNET_CONNECTIVITY, shadowOf(dart.context as android.app.Application).nextStartedActivity.action)
        // The second read is null, so opening the panel started exactly one activity.
        assertNull(shadowOf(dart.context as android.app.Application).nextStartedActivity)
    }
}
