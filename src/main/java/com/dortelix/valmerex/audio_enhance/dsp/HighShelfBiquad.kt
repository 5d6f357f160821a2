/*
 * Builds a second-order high-shelf filter from a center frequency, gain and sample rate using the
 * formulas above. It normalizes the coefficients by a0 and hands them to one Biquad, whose state
 * keeps chunked filtering continuous.
 */
package com.dortelix.valmerex.audio_enhance.dsp

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * 二阶 high-shelf.
 *
 * 算法: RBJ shelving EQ —
 *   A      = 10^(gainDb/40)
 *   ω₀     = 2π·fc/fs
 *   α      = sin(ω₀)/2 · √2     ; shelf slope S = 1
 *   beta   = 2·√A·α
 *
 *   b0 =       A·[(A+1) + (A-1)·cos(ω₀) + beta]
 *   b1 = -2·A·[(A-1) + (A+1)·cos(ω₀)           ]
 *   b2 =       A·[(A+1) + (A-1)·cos(ω₀) - beta]
 *   a0 =        [(A+1) - (A-1)·cos(ω₀) + beta]
 *   a1 =  2·   [(A-1) - (A+1)·cos(ω₀)         ]
 *   a2 =        [(A+1) - (A-1)·cos(ω₀) - beta]
 *
 * Biquad.b0..b2 已 a0 归一化 (Biquad ctor signature 接 normalized coeffs).
 */
class HighShelfBiquad(
    centerFreqHz: Float,
    gainDb: Float,
    sampleRate: Float,
) {
    private val biquad: Biquad

    init {
        // The frequency must lie strictly between 0 and Nyquist, for example below 8000 Hz at 16
        // kHz.
        require(centerFreqHz > 0f && centerFreqHz < sampleRate / 2f) {
            "centerFreqHz must be in (0, fs/2): got $centerFreqHz @ fs=$sampleRate"
        }
        // gain bound sanity
        require(gainDb in -24f..24f) { "gainDb out of sane range [-24,24]: $gainDb" }

        // Dividing by 40 gives the square root of the linear gain: 12 dB gives A ≈ 1.995, and the
        // gain at Nyquist is A² ≈ 3.98, while at DC it is 1.
        val a = 10.0.pow(gainDb / 40.0)
        // For example, fc 4000 Hz at 16000 Hz gives w0 = π/2, so cos is 0, sin is 1 and alpha ≈
        // 0.707.
        val w0 = 2.0 * PI * centerFreqHz / sampleRate
        val cosW0 = cos(w0)
        val sinW0 = sin(w0)
        val alpha = sinW0 / 2.0 * sqrt(2.0)         // S=1
        val beta = 2.0 * sqrt(a) * alpha

        val b0 = a * ((a + 1) + (a - 1) * cosW0 + beta)
        val b1 = -2 * a * ((a - 1) + (a + 1) * cosW0)
        val b2 = a * ((a + 1) + (a - 1) * cosW0 - beta)
        val a0 = (a + 1) - (a - 1) * cosW0 + beta
        val a1 = 2 * ((a - 1) - (a + 1) * cosW0)
        val a2 = (a + 1) - (a - 1) * cosW0 - beta

        // Normalize by a0
        val invA0 = 1.0 / a0
        biquad = Biquad(
            b0 = (b0 * invA0).toFloat(),
            b1 = (b1 * invA0).toFloat(),
            b2 = (b2 * invA0).toFloat(),
            a1 = (a1 * invA0).toFloat(),
            a2 = (a2 * invA0).toFloat(),
        )
    }

    /** In-place to one full buffer. State continues across calls (chunked). */
    fun filterInPlace(buf: FloatArray) = biquad.filterInPlace(buf)

    /** In-place range; offset..offset+count mutated. See Biquad.filterInPlace. */
    fun filterInPlace(buf: FloatArray, offset: Int, count: Int) =
        biquad.filterInPlace(buf, offset, count)
}
