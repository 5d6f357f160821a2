/*
 * Builds a Butterworth highpass of order 1 to 8 as a chain of Biquad sections designed by bilinear
 * transform. filter copies input to output and runs each section over the whole buffer in turn.
 * Sections keep their state, so consecutive calls continue one signal; a cutoff of exactly 0
 * builds no sections, and filter then only copies.
 */
package com.dortelix.valmerex.audio_enhance.dsp

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.tan

/**
 * Nth-order Butterworth highpass via cascaded second-order
 * sections (bilinear transform design).
 *
 * State persists across calls via internal Biquad state.
 *
 * `cutoffHz = 0` is treated as bypass (passthrough copy).
 */
class HpfBiquad(cutoffHz: Float, order: Int, sampleRate: Float) {
    private val sections: Array<Biquad>

    init {
        require(order in 1..8) { "order must be in [1,8], got $order" }
        require(cutoffHz >= 0f) { "cutoffHz must be >= 0, got $cutoffHz" }
        require(sampleRate > 0f) { "sampleRate must be > 0, got $sampleRate" }
        sections = if (cutoffHz == 0f) arrayOf() else designSos(cutoffHz, order, sampleRate)
    }

    /**
     * Filter in → out (may be the same array). Cutoff=0 → identity copy.
     */
    fun filter(input: FloatArray, output: FloatArray) {
        require(input.size == output.size) { "input/output length mismatch: ${input.size} vs ${output.size}" }
        if (sections.isEmpty()) {
            if (input !== output) System.arraycopy(input, 0, output, 0, input.size)
            return
        }
        if (input !== output) System.arraycopy(input, 0, output, 0, input.size)
        // Each section filters the full buffer before the next one starts; with per-section state
        // this equals a sample-by-sample cascade.
        for (s in sections.indices) sections[s].filterInPlace(output)
    }

    /**
     * Design (order + 1) / 2 cascaded sections for the given order — bilinear transform Butterworth.
     *
     * Odd orders end with one first-order section.
     * Pre-warped at [cutoffHz] via tanW = tan(2π·fc/fs/2).
     */
    private fun designSos(cutoffHz: Float, order: Int, fs: Float): Array<Biquad> {
        // Bilinear pre-warp at fc
        val fsD = fs.toDouble()
        val fcD = cutoffHz.toDouble()
        // Pre-warp example: fc 100 Hz at 16000 Hz gives tan(π · 100/16000) ≈ 0.0196.
        val tanW = tan(2 * PI * fcD / fsD / 2)
        val tanWSq = tanW * tanW

        // Order 3 gives 2 sections, the last of them first-order; order 4 gives 2 second-order
        // sections.
        val nSections = (order + 1) / 2
        val isOddOrder = order % 2 == 1
        val out = ArrayList<Biquad>(nSections)

        for (k in 0 until nSections) {
            if (isOddOrder && k == nSections - 1) {
                // 1st-order basic section: H(s) = (s) / (s + 1) → H(z) = (z-1)/((1+tanW)·z + (tanW-1))
                val norm = 1.0 / (tanW + 1.0)
                val b0 = norm.toFloat()
                // b0 = norm and b1 = −norm sum to zero, so DC is fully removed.
                val b1 = (norm * -1.0).toFloat()
                val a1 = ((tanW - 1.0) * norm).toFloat()
                out.add(Biquad(b0, b1, 0f, a1, 0f))
            } else {
                // 2nd-order section for pole-pair k.
                // Butterworth analog pole angle: θ_k = π·(2k+1) / (2·order),
                // section Q = 1 / (2·cos(θ_k)).
                val theta = (k * 2.0 + 1.0) * PI / (order * 2.0)
                // For order 4, k = 0 gives θ = π/8 and Q ≈ 0.541, and k = 1 gives 3π/8 and Q ≈
                // 1.307. Order 3 uses only k = 0, with θ = π/6 and Q ≈ 0.577.
                val q = 1.0 / (cos(theta) * 2.0)
                val tanWOverQ = tanW / q
                // 2nd-order basic section coefficients (bilinear, prewarped).
                val norm = 1.0 / (tanWOverQ + 1.0 + tanWSq)
                val b0 = norm.toFloat()
                // The numerator b0, −2·b0, b0 sums to zero, which puts a double zero at DC.
                val b1 = (norm * -2.0).toFloat()
                val b2 = b0
                val a1 = ((tanWSq - 1.0) * 2.0 * norm).toFloat()
                val a2 = ((1.0 - tanWOverQ + tanWSq) * norm).toFloat()
                out.add(Biquad(b0, b1, b2, a1, a2))
            }
        }
        return out.toTypedArray()
    }
}
