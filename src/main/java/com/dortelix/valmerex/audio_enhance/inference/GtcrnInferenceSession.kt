package com.dortelix.valmerex.audio_enhance.inference

import java.io.Closeable
import java.nio.FloatBuffer

/**
 * GTCRN 推理会话抽象。
 *
 * 会话实现可以选择是否跨调用保留缓存。
 */
internal interface GtcrnInferenceSession : Closeable {
    /**
     * Timing of the most recent infer call only; each successful call replaces it.
     */
    val lastTiming: GtcrnInferenceTiming

    /**
     * 推理一段帧连续的 STFT 频谱。
     *
     * [mix] 为 `[1, 257, frames, 2]` 直接内存。
     * 返回值同样打包为 `[1, 257, frames, 2]`。
     */
    fun infer(mix: FloatBuffer, frames: Int): FloatBuffer

    /** 清空可能存在的跨调用缓存状态。 */
    fun resetState()
}
