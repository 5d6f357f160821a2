/*
 * Checks the DSP helpers on 16 kHz sine buffers. It tests Compressor in whole-buffer and streaming
 * form, Loudness on a sine, on silence and on a chunked stream, and normalization with its gain
 * cap. The streaming paths are fed in uneven chunks and must match the whole-buffer results.
 */
package com.dortelix.valmerex.audio_enhance.dsp

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.sin
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DspTest {
    /**
     * Sampled at 16 kHz; amplitude is the linear peak.
     */
    private fun sine(amplitude: Double, seconds: Double, hz: Double = 997.0) =
        FloatArray((16_000 * seconds).toInt()) { (amplitude * sin(2 * PI * hz * it / 16_000)).toFloat() }

    @Test
    fun compressorFullBufferAgreesWithStreamingAndLeavesQuietAudioAlone() {
        val loud = sine(0.9, 2.0)
        val whole = loud.copyOf()
        Compressor.applyInPlace(whole, -20f, 4f)
        val streamed = loud.copyOf()
        val stream = Compressor.streaming(-20f, 4f)
        var at = 0
        while (at < streamed.size) {
            // The chunks are 1234 samples long with a shorter last one, so compressor state must
            // carry across chunk edges.
            val count = minOf(1234, streamed.size - at)
            stream.processChunkInPlace(streamed, at, count)
            at += count
        }
        // Proves that the compressor did change the loud signal, so the equality check below is
        // not trivial.
        assertTrue(whole.last() != loud.last())
        for (i in whole.indices) assertEquals(streamed[i], whole[i], 2e-3f)

        val quiet = sine(0.01, 1.0)
        val untouched = quiet.copyOf()
        Compressor.applyInPlace(untouched, -20f, 4f)
        // A 0.01 sine peaks at -40 dBFS, far below the -20 passed in, so no sample changes.
        assertArrayEquals(quiet, untouched, 1e-6f)
    }

    @Test
    fun loudnessOfFullScaleSineSilenceAndChunkedStream() {
        val sine = sine(1.0, 3.0)
        val measured = Loudness.measure(sine)
        // A full-scale sine measures about -3.01 LUFS; an all-zero buffer gives negative infinity.
        assertEquals(-3.01, measured.integratedLufs, 0.1)
        assertEquals(Double.NEGATIVE_INFINITY, Loudness.measure(FloatArray(16_000)).integratedLufs, 0.0)

        val speechLike = FloatArray(16_000 * 4) { (0.3 * sin(2 * PI * 300 * it / 16_000) * (0.6 + 0.4 * sin(2 * PI * 0.5 * it / 16_000))).toFloat() }
        val streaming = Loudness.streamingMeasurer(expectedTotalSamples = speechLike.size.toLong())
        var at = 0
        while (at < speechLike.size) {
            val count = minOf(777, speechLike.size - at)
            streaming.feedChunk(speechLike, at, count)
            at += count
        }
        // Feeding 777-sample chunks must give a measurement equal to the whole-buffer one.
        assertEquals(Loudness.measure(speechLike), streaming.measurement())
    }

    @Test
    fun normalizeRaisesQuietAudioUpToItsCapAndLeavesLoudAudio() {
        val quiet = sine(0.01, 2.0)
        val (_, gain) = Loudness.normalizeInPlace(quiet, targetLufs = -16.0, gainDbCap = 10f)
        // The 0.01 sine sits far below -16 LUFS, so the gain stops at the 10 dB cap: 10^(10/20) ≈
        // 3.1623.
        assertEquals(3.1623f, gain, 1e-3f)
        assertEquals(0.01f * gain, quiet.maxOf { abs(it) }, 1e-3f)

        val loud = sine(0.9, 2.0)
        val before = loud.copyOf()
        // A 0.9 sine is already louder than the target, so the gain is 1 and no sample moves.
        assertEquals(1f, Loudness.normalizeInPlace(loud, targetLufs = -16.0, gainDbCap = 10f).second)
        assertArrayEquals(before, loud, 0f)
    }
}
