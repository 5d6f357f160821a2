package com.dortelix.valmerex

import dartside.AppRunner
import dartside.DartSide
import dartside.Reply
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AppRunner::class)
class AppStartTest {
    @Test
    fun launchBindsEveryChannelOfTheApp() {
        val dart = DartSide()
        dart.launch()
        val methodChannels = listOf(
            "com.dortelix.memoketai/recording_service",
            "com.dortelix.memoketai/media_store",
            "com.dortelix.memoketai/notification_launch",
            "com.dortelix.memoketai/background_upload",
            "com.dortelix.memoketai/store_review_request",
            "com.dortelix.valmerex/app_upgrade",
            "com.dortelix.valmerex/app_navigation",
            "com.dortelix.valmerex/install_referrer",
            "com.dortelix.valmerex/one_pager_editor_keyboard",
            "com.dortelix.valmerex/general_h5_webview",
            "com.dortelix.valmerex/vibrate",
            "com.dortelix.valmerex/audio_focus",
            "com.dortelix.valmerex/recording_battery",
            "com.dortelix.valmerex/wifi_suggestion_approval",
            "com.dortelix.valmerex/voice_profile_recording",
            "com.dortelix.valmerex/shopify_checkout",
            "com.dortelix.valmerex/note_image_picker",
            "com.dortelix.valmerex/audio_enhance",
            "com.dortelix.valmerex/realtime_ogg_opus",
            "com.valmerex.valmerex_wifi_ios/android_wifi",
        )
        for (channel in methodChannels) {
            assertNotNull(channel, dart.messenger.methodHandlers[channel])
            assertEquals(channel, Reply.NotImplemented, dart.call(channel, "noSuchMethod"))
        }
        for (channel in listOf("com.dortelix.valmerex/audio_focus_events", "com.dortelix.memoketai/background_upload_events")) {
            assertNotNull(channel, dart.messenger.streamHandlers[channel])
        }
        assertEquals(Reply.Success(true), dart.call("com.dortelix.valmerex/app_navigation", "moveTaskToBack"))
    }
}
