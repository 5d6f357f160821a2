/*
 * Computes in-place complex DFTs of power-of-two length n over separate real and imaginary float
 * arrays. The constructor builds a bit-reversal map and a half-circle cos/sin table. forward and
 * inverse share fftInPlace, which permutes the data into bit-reversed order and then runs log2(n)
 * butterfly passes; the inverse flips the sine sign and then scales by 1/n.
 */
package com.dortelix.valmerex.audio_enhance.dsp

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

/**
 * fp32 radix-2 Cooley–Tukey complex FFT.
 *
 * Twiddle tables and the bit-reversal map are precomputed once in the
 * constructor; forward/inverse then run with no allocations.
 *
 *   forward(re, im): in-place DFT, bit-reversal permutation + Cooley-Tukey butterflies
 *   inverse(re, im): same plan, conjugate direction, scale by 1/N at end
 */
class Fft(val n: Int) {
    init {
        // A power of two has a single bit set, so n and n − 1 share no bits: 8 and 7 give 0, while
        // 6 and 5 give 4.
        require(n > 0 && (n and (n - 1)) == 0) { "n must be power of two, got $n" }
    }

    /**
     * This is the number of butterfly passes and of bits reversed; n = 8 gives 3.
     */
    private val log2n = Integer.numberOfTrailingZeros(n)
    private val bitRev: IntArray
    private val cosTable: FloatArray
    private val sinTable: FloatArray

    init {
        bitRev = IntArray(n)
        for (i in 0 until n) {
            // With n = 8, index 1 (001) maps to 4 (100), and 3 (011) maps to 6 (110).
            bitRev[i] = reverseBits(i, log2n)
        }
        val half = n / 2
        cosTable = FloatArray(half)
        sinTable = FloatArray(half)
        for (i in 0 until half) {
            // Only angles below π are needed, because each pass reads k = j · tableStep with j <
            // size/2.
            val ang = 2.0 * PI * i / n
            cosTable[i] = cos(ang).toFloat()
            sinTable[i] = sin(ang).toFloat()
        }
    }

    /** In-place forward DFT. Caller provides `re` of length n and `im` of length n. */
    fun forward(re: FloatArray, im: FloatArray) {
        require(re.size == n && im.size == n) { "Fft buffers must be length $n" }
        fftInPlace(re, im, inverse = false)
    }

    /** In-place inverse DFT (with 1/N scaling). */
    fun inverse(re: FloatArray, im: FloatArray) {
        require(re.size == n && im.size == n) { "Fft buffers must be length $n" }
        fftInPlace(re, im, inverse = true)
        val invN = 1f / n
        for (i in 0 until n) {
            re[i] *= invN
            im[i] *= invN
        }
    }

    private fun fftInPlace(re: FloatArray, im: FloatArray, inverse: Boolean) {
        // Bit-reverse permutation
        for (i in 0 until n) {
            val j = bitRev[i]
            // Each pair is swapped once; without the j > i test it would be swapped twice and
            // restored.
            if (j > i) {
                val tmpR = re[i]; re[i] = re[j]; re[j] = tmpR
                val tmpI = im[i]; im[i] = im[j]; im[j] = tmpI
            }
        }
        var size = 2
        while (size <= n) {
            val halfSize = size / 2
            // This is the stride into the table: with n = 8, size 2 gives step 4 (only angle 0)
            // and size 8 gives step 1.
            val tableStep = n / size
            var i = 0
            while (i < n) {
                var k = 0
                for (j in 0 until halfSize) {
                    val cos = cosTable[k]
                    val sin = if (inverse) -sinTable[k] else sinTable[k]
                    val a = i + j
                    val b = a + halfSize
                    // Multiplies x[b] by cos − i·sin (cos + i·sin when inverse), then adds and
                    // subtracts the product against x[a].
                    val tr = re[b] * cos + im[b] * sin
                    val ti = im[b] * cos - re[b] * sin
                    re[b] = re[a] - tr
                    im[b] = im[a] - ti
                    re[a] = re[a] + tr
                    im[a] = im[a] + ti
                    k += tableStep
                }
                i += size
            }
            size *= 2
        }
    }

    /** Reverses the lowest [bits] bits of [x]. */
    private fun reverseBits(x: Int, bits: Int): Int {
        var rest = x
        var y = 0
        for (b in 0 until bits) {
            y = (y shl 1) or (rest and 1)
            rest = rest ushr 1
        }
        return y
    }
}
