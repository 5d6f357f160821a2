package io.flutter.plugins

import com.dortelix.valmerex.audio_enhance.AudioEnhancePlugin
import com.dortelix.valmerex.realtimeoggopus.RealtimeOggOpusPlugin
import com.valmerex.valmerex_wifi_ios.ValmerexWifiIosPlugin
import io.flutter.embedding.engine.FlutterEngine

/** Registers the app's Flutter plugins with the engine; the activity calls it on start. */
object GeneratedPluginRegistrant {
	@JvmStatic
	fun registerWith(flutterEngine: FlutterEngine) {
		flutterEngine.plugins.add(AudioEnhancePlugin())
		flutterEngine.plugins.add(RealtimeOggOpusPlugin())
		flutterEngine.plugins.add(ValmerexWifiIosPlugin())
	}
}
