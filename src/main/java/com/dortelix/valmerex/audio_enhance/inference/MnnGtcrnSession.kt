/*
 * Runs GTCRN spectrum inference through a native MNN session that is held by a Long handle.
 * Construction checks the thread count and model bytes, loads the library, and creates the
 * session; failures at this stage are AudioEnhanceModelLoadException. Failures in reset, infer and
 * close are AudioEnhanceInferenceException. All public methods synchronize on the instance, so
 * native calls never overlap and close cannot free a handle that is in use.
 */
package com.dortelix.valmerex.audio_enhance.inference

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer

/**
 * GTCRN 的 Android MNN 会话。
 *
 * JNI 持有可重置的有状态 GTCRN 会话。
 */
internal class MnnGtcrnSession(
    modelBytes: ByteArray,
    threads: Int
) : GtcrnInferenceSession {
    /**
     * Zero is the closed or unset sentinel that requireOpen and close both test.
     */
    private var handle: Long = 0L
    /**
     * This is replaced only after an infer call succeeds. It holds all-zero defaults until then
     * and keeps its previous value if infer throws.
     */
    override var lastTiming: GtcrnInferenceTiming = GtcrnInferenceTiming()
        private set

    init {
        // A bad thread count raises IllegalArgumentException, not the model-load type.
        require(threads >= 1) { "推理线程数必须至少为一" }
        if (modelBytes.isEmpty()) {
            throw AudioEnhanceModelLoadException("GTCRN MNN 模型为空")
        }
        ensureLibrary()
        // Load-type exceptions pass through unchanged; anything else is wrapped as a model-load
        // failure.
        handle = try {
            nativeCreate(modelBytes, threads)
        } catch (error: AudioEnhanceModelLoadException) {
            throw error
        } catch (error: Throwable) {
            throw AudioEnhanceModelLoadException(
                error.message ?: "GTCRN MNN 模型加载失败",
                error
            )
        }
        if (handle == 0L) {
            throw AudioEnhanceModelLoadException("GTCRN MNN 模型加载失败")
        }
    }

    @Synchronized
    override fun resetState() {
        // Calling reset on a closed session throws rather than doing nothing.
        val activeHandle = requireOpen()
        try {
            nativeReset(activeHandle)
        } catch (error: AudioEnhanceInferenceException) {
            throw error
        } catch (error: Throwable) {
            throw AudioEnhanceInferenceException(
                error.message ?: "GTCRN MNN 状态重置失败",
                error
            )
        }
    }

    @Synchronized
    override fun infer(mix: FloatBuffer, frames: Int): FloatBuffer {
        val activeHandle = requireOpen()
        // The upper bound stops frames * 514 from overflowing Int, since Int.MAX_VALUE / 514 =
        // 4177983. For example, 10 frames require exactly 5140 remaining floats, and 0 frames is
        // rejected.
        if (!mix.isDirect ||
            frames !in 1..(Int.MAX_VALUE / SPEC_FLOATS) ||
            mix.remaining() != frames * SPEC_FLOATS
        ) {
            throw AudioEnhanceInferenceException("MNN 输入长度不符合 [1,257,T,2]")
        }

        // setupNanoseconds is never assigned and stays at zero. The run time spans from here,
        // including the slice, to the native return.
        val setupStart = System.nanoTime()
        val outputBuffer = try {
            // FloatBuffer 的逻辑游标不随 direct ByteBuffer 的字节游标同步；
            // 只传递 slice 后位置为零的副本，避免 JNI 漏掉前缀 payload。
            nativeInfer(activeHandle, mix.slice(), frames)
        } catch (error: AudioEnhanceInferenceException) {
            throw error
        } catch (error: Throwable) {
            throw AudioEnhanceInferenceException(
                error.message ?: "GTCRN MNN 推理失败",
                error
            )
        }
        val runDone = System.nanoTime()

        // The returned bytes are viewed as floats in platform byte order. remaining counts floats
        // between position and limit, so it must equal frames * 514.
        val output = outputBuffer
            .order(ByteOrder.nativeOrder())
            .asFloatBuffer()
        if (!output.isDirect || output.remaining() != frames * SPEC_FLOATS) {
            throw AudioEnhanceInferenceException("MNN 输出长度不符合 GTCRN 契约")
        }
        lastTiming = GtcrnInferenceTiming(
            runNanoseconds = runDone - setupStart,
            outputNanoseconds = System.nanoTime() - runDone
        )
        return output
    }

    @Synchronized
    override fun close() {
        val current = handle
        if (current == 0L) return
        // The handle is cleared before the native release, so a failed release is not retried and
        // later calls report the session as closed.
        handle = 0L
        try {
            nativeClose(current)
        } catch (error: AudioEnhanceInferenceException) {
            throw error
        } catch (error: Throwable) {
            throw AudioEnhanceInferenceException(
                error.message ?: "GTCRN MNN 会话释放失败",
                error
            )
        }
    }

    private fun requireOpen(): Long =
        handle.takeIf { it != 0L } ?: throw AudioEnhanceInferenceException("MNN 会话已关闭")

    private external fun nativeCreate(modelBytes: ByteArray, threads: Int): Long
    private external fun nativeReset(handle: Long)
    private external fun nativeInfer(handle: Long, spectrum: FloatBuffer, frames: Int): ByteBuffer
    private external fun nativeClose(handle: Long)

    companion object {
        // Each frame has 257 frequency bins, each with two floats, giving 514 floats per frame.
        private const val SPEC_FLOATS = 257 * 2

        @Volatile
        private var libraryLoaded = false

        // This is the same double-checked pattern as the AGC wrapper, with its own flag;
        // System.loadLibrary ignores a repeat load of a library that is already loaded.
        private fun ensureLibrary() {
            if (libraryLoaded) return
            synchronized(MnnGtcrnSession::class.java) {
                if (libraryLoaded) return
                try {
                    System.loadLibrary("audio_enhance_mnn")
                    libraryLoaded = true
                } catch (error: Throwable) {
                    throw AudioEnhanceModelLoadException(
                        error.message ?: "MNN Android 运行库加载失败",
                        error
                    )
                }
            }
        }
    }
}
