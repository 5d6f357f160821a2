/*
 * Loads the realtime_ogg_opus native library on first use and declares the encoder functions,
 * which share the Long handle returned by nativeCreate.
 */
package com.dortelix.valmerex.realtimeoggopus

object NativeEncoderBridge {
    init {
        System.loadLibrary("realtime_ogg_opus")
    }

    external fun nativeCreate(sampleRate: Int, channels: Int, bitRate: Int): Long
    external fun nativeTakeHeaders(handle: Long): ByteArray?
    external fun nativeEncode(handle: Long, pcm: ByteArray): ByteArray?
    external fun nativeFinish(handle: Long): ByteArray?
    external fun nativeDestroy(handle: Long)
}
