/*
 * Serves a Flutter method channel that drives one native Ogg Opus encoder at a time. start creates
 * it and replies with what nativeTakeHeaders returns, encode replies with nativeEncode output for
 * each PCM chunk, finish calls nativeFinish and then frees the encoder, and abort only frees it.
 * Every native call and every access to encoderHandle runs on one background thread, and each
 * reply is posted back to the main thread.
 */
package com.dortelix.valmerex.realtimeoggopus

import android.os.Handler
import android.os.Looper

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class RealtimeOggOpusPlugin : FlutterPlugin, MethodChannel.MethodCallHandler {
    private lateinit var channel: MethodChannel
    /**
     * A single thread runs tasks in submission order, so encoderHandle changes happen in call
     * order without locks.
     */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Zero means no encoder. Any other value is a native handle that destroyEncoder releases once.
     */
    private var encoderHandle = 0L

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel = MethodChannel(
            binding.binaryMessenger,
            "com.dortelix.valmerex/realtime_ogg_opus",
        )
        channel.setMethodCallHandler(this)
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
        // Shutdown still runs queued tasks, so this destroy runs after any calls that are already
        // pending.
        executor.execute { destroyEncoder() }
        executor.shutdown()
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "isSupported" -> result.success(true)

            "start" -> runNative(result) {
                val sampleRate = call.argument<Int>("sampleRate")
                    ?: throw IllegalArgumentException("sampleRate is required")
                val channels = call.argument<Int>("channels")
                    ?: throw IllegalArgumentException("channels is required")
                val bitRate = call.argument<Int>("bitRate")
                    ?: throw IllegalArgumentException("bitRate is required")

                // Freeing the old encoder first keeps a second start without finish from holding
                // two native handles.
                destroyEncoder()
                encoderHandle = NativeEncoderBridge.nativeCreate(sampleRate, channels, bitRate)
                // A zero handle means creation failed, and runNative reports this as
                // ENCODER_FAILED.
                if (encoderHandle == 0L) {
                    throw IllegalStateException("Native encoder creation failed")
                }
                NativeEncoderBridge.nativeTakeHeaders(encoderHandle)
            }

            "encode" -> runNative(result) {
                val pcm = call.argument<ByteArray>("pcm")
                    ?: throw IllegalArgumentException("pcm is required")
                requireEncoder()
                NativeEncoderBridge.nativeEncode(encoderHandle, pcm)
            }

            "finish" -> runNative(result) {
                requireEncoder()
                // The finally block frees the encoder even if nativeFinish throws, so a later
                // encode fails with "No active Ogg Opus encoder".
                try {
                    NativeEncoderBridge.nativeFinish(encoderHandle)
                } finally {
                    destroyEncoder()
                }
            }

            "abort" -> runNative(result) {
                destroyEncoder()
                null
            }

            else -> result.notImplemented()
        }
    }

    /**
     * Each call gets exactly one reply, either success or error, and it is posted to the main
     * looper.
     */
    private fun runNative(result: MethodChannel.Result, action: () -> Any?) {
        executor.execute {
            try {
                val response = action()
                mainHandler.post { result.success(response) }
            } catch (error: Throwable) {
                mainHandler.post {
                    result.error(
                        "ENCODER_FAILED",
                        error.message ?: "Native Ogg Opus encoder failed",
                        null,
                    )
                }
            }
        }
    }

    private fun requireEncoder() {
        if (encoderHandle == 0L) {
            throw IllegalStateException("No active Ogg Opus encoder")
        }
    }

    private fun destroyEncoder() {
        // The zero check makes repeated calls harmless, for example abort after finish.
        if (encoderHandle != 0L) {
            NativeEncoderBridge.nativeDestroy(encoderHandle)
            encoderHandle = 0L
        }
    }
}
