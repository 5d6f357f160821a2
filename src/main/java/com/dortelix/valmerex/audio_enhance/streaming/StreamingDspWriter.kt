/*
 * Receives enhanced audio that may be longer than the original because of padding, keeps only the
 * first totalSamples samples and passes them on in fixed-size blocks. Samples collect in block,
 * and each full block, plus the partial one left at finish, goes through the optional WebRTC AGC
 * in place before emit gets it. Callers write exactly paddedSamples samples and then call finish,
 * which checks the counts; close releases the AGC.
 */
package com.dortelix.valmerex.audio_enhance.streaming

import com.dortelix.valmerex.audio_enhance.AudioEnhanceConfig
import com.dortelix.valmerex.audio_enhance.dsp.WebRtcAgcProcessor
import com.dortelix.valmerex.audio_enhance.io.SampleWriter

class StreamingDspWriter(
    private val paddedSamples: Long,
    private val totalSamples: Long,
    config: AudioEnhanceConfig,
    private val checkActive: () -> Unit,
    private val emit: (FloatArray, Int, Int) -> Unit
) : SampleWriter {
    private val agc =
        if (config.webRtcAgcEnabled) {
            WebRtcAgcProcessor(
                config.webRtcAgcTargetLevelDbfs,
                config.webRtcAgcCompressionGainDb,
                config.webRtcAgcLimiterEnabled
            )
        } else null
    private val block = FloatArray(32000)
    private var fill = 0
    private var received = 0L
    private var emitted = 0L
    private var finished = false

    override fun remaining(): Long = paddedSamples - received

    override fun writeSamples(src: FloatArray, srcOffset: Int, count: Int) {
        checkActive()
        check(!finished)
        require(srcOffset >= 0 && count >= 0 && srcOffset + count <= src.size)
        require(count.toLong() <= remaining())
        // Samples past the original length are padding and are dropped.
        val originalCount = minOf(count.toLong(), (totalSamples - received).coerceAtLeast(0L)).toInt()
        var sourceOffset = 0
        // Example: totalSamples 100, received 90 and count 20 keep 10 samples and advance received
        // to 110, so every later write keeps none.
        received += count.toLong()
        while (sourceOffset < originalCount) {
            val copied = minOf(originalCount - sourceOffset, block.size - fill)
            System.arraycopy(src, srcOffset + sourceOffset, block, fill, copied)
            fill += copied
            sourceOffset += copied
            if (fill == block.size) processBlock()
        }
    }

    fun finish() {
        checkActive()
        // finish fails if it is called twice, after close, or before exactly paddedSamples samples
        // were written.
        if (finished || received != paddedSamples) error("GTCRN \u8f93\u51fa\u6837\u672c\u6570\u4e0d\u5b8c\u6574")
        if (fill > 0) processBlock()
        if (emitted != totalSamples) error("\u6d41\u5f0f DSP \u8f93\u51fa\u957f\u5ea6\u4e0d\u5339\u914d")
        finished = true
    }

    override fun close() {
        agc?.close()
        finished = true
    }

    private fun processBlock() {
        checkActive()
        // block is reused as soon as emit returns, so emit must copy whatever it keeps.
        agc?.processInPlace(block, 0, fill)
        emitProcessed(block, fill)
        fill = 0
    }

    private fun emitProcessed(samples: FloatArray, count: Int) {
        // Never lets the total emitted pass totalSamples, and emitted is what finish compares
        // against totalSamples.
        val keep = minOf(count.toLong(), totalSamples - emitted).toInt()
        if (keep > 0) {
            emit(samples, 0, keep)
            emitted += keep
        }
    }
}
