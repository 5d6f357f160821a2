/*
 * Wraps a native automatic gain control instance behind a Long handle. Construction loads the
 * shared native library once, creates the instance from the target level, compression gain and
 * limiter flag, and rejects a zero handle. processInPlace then passes a range of float samples to
 * native code, which rewrites them in the same array, and close releases the handle once. Native
 * failures surface as AudioEnhanceInferenceException, and exceptions already of that type pass
 * through unwrapped.
 */
package com.dortelix.valmerex.audio_enhance.dsp

import com.dortelix.valmerex.audio_enhance.inference.AudioEnhanceInferenceException

/**
 * WebRTC AGC 的 Android 原生包装。
 *
 * 直接原位更新传入的 PCM 分块。
 */
class WebRtcAgcProcessor(
    targetLevelDbfs: Int,
    compressionGainDb: Int,
    limiterEnabled: Boolean
) : AutoCloseable {
    /**
     * Zero means there is no native instance, either because creation failed or because close has
     * run; requireOpen and close both test this value.
     */
    private var handle: Long = 0L

    init {
        ensureLibrary()
        // Exceptions of the domain type are rethrown as they are, so they are not wrapped twice.
        // Any other Throwable, such as a link error, is wrapped with its own message or a fallback
        // message.
        handle = try {
            nativeCreate(targetLevelDbfs, compressionGainDb, limiterEnabled)
        } catch (error: AudioEnhanceInferenceException) {
            throw error
        } catch (error: Throwable) {
            throw AudioEnhanceInferenceException(
                error.message ?: "WebRTC AGC 初始化失败",
                error
            )
        }
        // The native side can report failure by returning 0 instead of throwing.
        if (handle == 0L) {
            throw AudioEnhanceInferenceException("WebRTC AGC 初始化失败")
        }
    }

    @Synchronized
    fun processInPlace(samples: FloatArray, offset: Int, count: Int) {
        // For example, a 480-sample array with offset 160 passes with count 320 but fails with
        // count 321, raising IllegalArgumentException before any native call.
        require(offset >= 0 && count >= 0 && offset + count <= samples.size)
        // Because this check runs inside the synchronized method, close cannot free the handle
        // while native processing is using it.
        val activeHandle = requireOpen()
        try {
            nativeProcess(activeHandle, samples, offset, count)
        } catch (error: AudioEnhanceInferenceException) {
            throw error
        } catch (error: Throwable) {
            throw AudioEnhanceInferenceException(
                error.message ?: "WebRTC AGC 处理失败",
                error
            )
        }
    }

    @Synchronized
    override fun close() {
        val current = handle
        if (current == 0L) return
        // The handle is cleared before the native release, so a second close returns early even if
        // nativeClose throws.
        handle = 0L
        try {
            nativeClose(current)
        } catch (error: AudioEnhanceInferenceException) {
            throw error
        } catch (error: Throwable) {
            throw AudioEnhanceInferenceException(
                error.message ?: "WebRTC AGC 释放失败",
                error
            )
        }
    }

    private fun requireOpen(): Long =
        handle.takeIf { it != 0L } ?: throw AudioEnhanceInferenceException("WebRTC AGC 已关闭")

    private external fun nativeCreate(
        targetLevelDbfs: Int,
        compressionGainDb: Int,
        limiterEnabled: Boolean
    ): Long

    private external fun nativeProcess(
        handle: Long,
        samples: FloatArray,
        offset: Int,
        count: Int
    )

    private external fun nativeClose(handle: Long)

    companion object {
        @Volatile
        private var libraryLoaded = false

        // Double-checked locking lets later constructions skip the lock through the volatile flag.
        // If loading fails, the flag stays false and the next construction tries again.
        private fun ensureLibrary() {
            if (libraryLoaded) return
            synchronized(WebRtcAgcProcessor::class.java) {
                if (libraryLoaded) return
                try {
                    System.loadLibrary("audio_enhance_mnn")
                    libraryLoaded = true
                } catch (error: Throwable) {
                    throw AudioEnhanceInferenceException(
                        error.message ?: "WebRTC AGC Android 运行库加载失败",
                        error
                    )
                }
            }
        }
    }
}
