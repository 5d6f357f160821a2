/*
 * Wraps a SampleWriter so that each chunk is high-shelf filtered, compressed and measured in
 * place, in that order, before being passed on. Any stage may be null to skip it.
 */
package com.dortelix.valmerex.audio_enhance.dsp

import com.dortelix.valmerex.audio_enhance.io.SampleWriter

/**
 * Fused DSP wrapper — dispatches each chunk to the streaming versions
 * of high-shelf, compressor, and loudness analyzer before forwarding to the
 * downstream writer.
 */
class FusedDSPWriter(
    private val downstream: SampleWriter,
    private val shelf: HighShelfBiquad?,           // null = bypass HS
    private val compressor: Compressor.Streaming?,   // null = bypass C
    private val measurer: Loudness.StreamingMeasurer?,  // null = bypass measurement
) : SampleWriter {

    override fun remaining(): Long = downstream.remaining()

    override fun writeSamples(src: FloatArray, srcOffset: Int, count: Int) {
        if (count == 0) {
            downstream.writeSamples(src, srcOffset, count)
            return
        }
        // The stages modify src itself, so the caller's buffer changes and the measurer sees the
        // processed samples.
        shelf?.filterInPlace(src, srcOffset, count)
        compressor?.processChunkInPlace(src, srcOffset, count)
        measurer?.feedChunk(src, srcOffset, count)
        downstream.writeSamples(src, srcOffset, count)
    }

    override fun close() {
        // Only downstream is closed here, and any exception it throws reaches the caller.
        downstream.close()
    }
}
