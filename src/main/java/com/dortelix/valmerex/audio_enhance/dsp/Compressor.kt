/*
 * Lowers the level of loud 16 kHz samples in place. Each sample's level in dB is mapped through a
 * soft-knee curve to a target gain; a one-pole envelope smooths that gain, falling fast and
 * recovering slowly, and the smoothed gain is applied. applyInPlace processes one whole buffer
 * using LogLut tables, while Streaming keeps the envelope between chunks and calls ln/pow
 * directly, so the two paths can differ slightly. Both log and return a summary of the
 * compressed-sample count and the deepest gain reached.
 */
package com.dortelix.valmerex.audio_enhance.dsp

import android.util.Log
import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.ln
import kotlin.math.pow

/**
 * Soft-knee compressor with envelope-tracked gain.
 *
 * Internal: per-sample gain curve computed in fp32, then smoothed
 * with an IIR-LPF envelope (attack/release one-pole + sign-aware coefficient).
 * The full-buffer path uses the [LogLut] tables to dodge per-sample `ln` / `pow`.
 *
 * Bypass when ratio≈1 (no compression).
 */
object Compressor {

    private const val TAG = "Compressor"
    /**
     * This is the only rate accepted; the attack and release times are converted to sample counts
     * with it.
     */
    private const val SAMPLE_RATE = 16000
    private const val KNEE_DB = 6.0
    private const val ATTACK_MS = 10.0
    private const val RELEASE_MS = 100.0
    private const val EPS = 1e-12f

    /**
     * Apply compressor in place. Returns a debug string.
     *
     * @param samples input/output buffer (modified in place)
     * @param thresholdDb compressor threshold (negative)
     * @param ratio compression ratio (1=bypass)
     * @param sampleRate expected 16000 (asserted)
     */
    fun applyInPlace(
        samples: FloatArray,
        thresholdDb: Float,
        ratio: Float,
        sampleRate: Int = SAMPLE_RATE,
    ): String {
        // These checks run before the empty and bypass shortcuts, so a bad argument throws even
        // for an empty buffer.
        require(sampleRate == SAMPLE_RATE) { "Compressor expects fs=$SAMPLE_RATE, got $sampleRate" }
        require(thresholdDb in -60f..0f) { "thresholdDb out of [-60, 0]: $thresholdDb" }
        require(ratio in 1f..32f) { "ratio out of [1, 32]: $ratio" }

        if (samples.isEmpty()) return "empty"
        // A ratio below 1.001 changes the gain by almost nothing, so the buffer is left untouched.
        if (ratio < 1.001f) {
            Log.i(TAG, "ratio≈1 → bypass")
            return "bypass"
        }

        // IIR-LPF envelope coefficients (one-pole attack/release)
        val atkTau = SAMPLE_RATE * ATTACK_MS / 1000.0
        val relTau = SAMPLE_RATE * RELEASE_MS / 1000.0
        // Uses α = 1 − exp(−1/τ): τ = 160 samples for 10 ms attack gives α ≈ 0.0062, and τ = 1600
        // for 100 ms release gives α ≈ 0.00062, so gain drops about ten times faster than it
        // recovers.
        val atkCoef = (1.0 - exp(-1.0 / atkTau)).toFloat()
        val relCoef = (1.0 - exp(-1.0 / relTau)).toFloat()
        val invLn10Times20 = (20.0 / ln(10.0)).toFloat()

        // The envelope starts at 0 dB (unity gain) on every call; nothing carries over between
        // calls.
        var envGainDb = 0f
        var minGainDb = 0f
        var compressedSamples = 0
        // The knee spans threshold ± 3 dB; for example, threshold −20 gives thrLo −23 and thrHi
        // −17.
        val thrLo = thresholdDb - (KNEE_DB / 2.0).toFloat()
        val thrHi = thresholdDb + (KNEE_DB / 2.0).toFloat()
        val invRatio = 1f / ratio
        // This slope is negative for any ratio above 1; ratio 4 gives −0.75, so each dB above
        // threshold removes 0.75 dB.
        val slopeBeyondKnee = invRatio - 1f

        val absToDbLut = LogLut.absToDb
        val dbToLinLut = LogLut.dbToLin

        val sz = samples.size
        for (i in 0 until sz) {
            // Per-sample dB via LUT (no ln call): 1024 bins per unit amplitude,
            // clamped at 4.0, linear interpolation between neighbours
            val absx = abs(samples[i])
            val clampedAbs = if (absx >= 4f) 4f else absx
            val absPos = clampedAbs * 1024f
            // The clamp keeps absPos at or below 4096, so absIdx + 1 reads at most index 4097. For
            // example, a sample of 0.5 gives absPos 512 and frac 0.
            val absIdx = absPos.toInt()
            val absFrac = absPos - absIdx
            val dbIn = absToDbLut[absIdx] * (1f - absFrac) + absToDbLut[absIdx + 1] * absFrac

            // Soft-knee gain curve (in 3 segments)
            val targetGainDb = when {
                dbIn <= thrLo -> 0f                                  // below knee: no gain
                // Example with threshold −20 and ratio 4: an input of −10 dB gives 10 · (−0.75) =
                // −7.5 dB.
                dbIn >= thrHi -> (dbIn - thresholdDb) * slopeBeyondKnee  // above: full ratio
                else -> {                                            // in-knee: quadratic interp
                    val x = dbIn - thrLo
                    // This quadratic is 0 at thrLo and meets the straight line at thrHi: x = 6
                    // gives −0.75 · 6 · 0.5 · 1 = −2.25, the same as (−17 + 20) · (−0.75). At dbIn
                    // −20, x = 3 gives −0.5625 dB.
                    slopeBeyondKnee * x * 0.5f * (x / KNEE_DB.toFloat())
                }
            }

            // Counts samples whose target gain is below −0.01 dB, not samples whose applied gain
            // is.
            if (targetGainDb < -0.01f) compressedSamples++

            // Envelope attack / release
            envGainDb += if (targetGainDb < envGainDb) {
                // A target below the envelope means more reduction, so the faster attack
                // coefficient is used; otherwise the slower release lets the gain rise back.
                atkCoef * (targetGainDb - envGainDb)
            } else {
                relCoef * (targetGainDb - envGainDb)
            }
            // minGainDb follows the smoothed gain, so short peaks that the envelope never reaches
            // do not show up in it.
            if (envGainDb < minGainDb) minGainDb = envGainDb

            // Apply via LUT (no pow call): gain clamped to [-48, 24] dB,
            // 56.88889 bins per dB, linear interpolation
            val lowClampedDb = if (envGainDb <= -48f) -48f else envGainDb
            val clampedDb = if (lowClampedDb >= 24f) 24f else lowClampedDb
            // The −48..24 dB range spans 72 dB, and 72 · 56.88889 ≈ 4096, so linIdx + 1 reads at
            // most index 4097. For example, envGainDb −6 gives linPos ≈ 2389.3.
            val linPos = (clampedDb - -48f) * 56.88889f
            val linIdx = linPos.toInt()
            val linFrac = linPos - linIdx
            val gain = dbToLinLut[linIdx] * (1f - linFrac) + dbToLinLut[linIdx + 1] * linFrac
            samples[i] = samples[i] * gain
        }

        // The percentage divides by samples.size, which is non-zero because empty input returned
        // earlier.
        val msg = "compressor: thr=${"%.1f".format(thresholdDb)} dB, ratio=$ratio, " +
            "knee=${KNEE_DB} dB, attack=${ATTACK_MS} ms, release=${RELEASE_MS} ms, " +
            "compressedSamples=$compressedSamples " +
            "(${"%.1f".format(compressedSamples * 100.0 / samples.size)}%), " +
            "minGain=${"%.2f".format(minGainDb)} dB"
        Log.i(TAG, msg)
        return msg
    }

    /**
     * Streaming compressor — stateful wrapper that holds `envGainDb` across
     * chunk boundaries.
     *
     * Usage:
     *   val stream = Compressor.streaming(thr, ratio)
     *   for each chunk: stream.processChunkInPlace(buf, offset, count)
     *   stream.finalize()  // returns log string
     */
    class Streaming internal constructor(
        val thresholdDb: Float,
        val ratio: Float,
        val sampleRate: Int,
    ) {
        /**
         * True when ratio < 1.001, the same cutoff as applyInPlace; chunks then pass through
         * unchanged but are still counted.
         */
        val isBypass: Boolean
        private val attackCoef: Float
        private val releaseCoef: Float
        private val invLn10Times20: Float
        private val thrLo: Float
        private val thrHi: Float
        private val invRatio: Float
        private val slopeBeyondKnee: Float

        /**
         * Carries the smoothed gain across chunks. It starts at 0 dB and is never reset, so one
         * instance serves one continuous stream.
         */
        private var envGainDb = 0f
        var minGainDb = 0f
            private set
        /**
         * These counters are Long so that long streams do not overflow them.
         */
        var compressedSamples = 0L
            private set
        var totalSamples = 0L
            private set

        // attack/release time-constants in samples
        private val attackSamples: Double
        private val releaseSamples: Double

        init {
            require(sampleRate == SAMPLE_RATE) { "fs=$SAMPLE_RATE only; got $sampleRate" }
            require(thresholdDb in -60f..0f) { "thresholdDb out of [-60,0]: $thresholdDb" }
            require(ratio in 1f..32f) { "ratio out of [1,32]: $ratio" }

            isBypass = ratio < 1.001f
            attackSamples = sampleRate * ATTACK_MS / 1000.0
            releaseSamples = sampleRate * RELEASE_MS / 1000.0
            // attackCoef/releaseCoef: per-sample smoothing constant for one-pole
            // LPF envelope (α = 1 - exp(-1/τ)). Smaller α = slower envelope.
            attackCoef = (1.0 - exp(-1.0 / attackSamples)).toFloat()
            releaseCoef = (1.0 - exp(-1.0 / releaseSamples)).toFloat()
            invLn10Times20 = (20.0 / ln(10.0)).toFloat()
            thrLo = thresholdDb - (KNEE_DB / 2.0).toFloat()
            thrHi = thresholdDb + (KNEE_DB / 2.0).toFloat()
            invRatio = 1f / ratio
            slopeBeyondKnee = invRatio - 1f
        }

        /**
         * Process one chunk in place. Envelope state crosses chunk boundaries.
         */
        fun processChunkInPlace(samples: FloatArray, offset: Int, count: Int) {
            // A zero-length chunk changes nothing, not even totalSamples.
            if (count == 0) return
            if (isBypass) {
                totalSamples += count
                return
            }
            // No range check is made here; offset..offset+count must lie within samples.
            val end = offset + count
            for (i in offset until end) {
                val absx = abs(samples[i])
                // EPS keeps ln finite for a silent sample, giving about −240 dB, far below any
                // knee, so the target is 0.
                val dbIn = invLn10Times20 * ln(absx + EPS)  // = 20/ln(10) * ln

                val target = when {
                    dbIn <= thrLo -> 0f
                    dbIn >= thrHi -> slopeBeyondKnee * (dbIn - thresholdDb)
                    else -> {
                        val x = dbIn - thrLo
                        slopeBeyondKnee * x * 0.5f * (x / KNEE_DB.toFloat())
                    }
                }

                if (target < -0.01f) compressedSamples++
                envGainDb += if (target < envGainDb) attackCoef * (target - envGainDb) else releaseCoef * (target - envGainDb)
                if (envGainDb < minGainDb) minGainDb = envGainDb

                // dbToLin: 10^(env/20).
                val gain = 10f.pow(envGainDb / 20f)
                // The gain comes from pow on every sample rather than from the table, and
                // envGainDb is not clamped first.
                samples[i] *= gain
            }
            totalSamples += count
        }

        /** Call once after all chunks; returns log string. */
        fun finalize(): String {
            // Guards the division when no samples were fed, reporting 0%.
            val pct = if (totalSamples == 0L) 0.0 else compressedSamples * 100.0 / totalSamples
            val msg = "compressor.streaming: thr=${"%.1f".format(thresholdDb)} dB, ratio=$ratio, " +
                "knee=${KNEE_DB} dB, attack=${ATTACK_MS} ms, release=${RELEASE_MS} ms, " +
                "compressedSamples=$compressedSamples (${"%.1f".format(pct)}%) " +
                "of $totalSamples, minGain=${"%.2f".format(minGainDb)} dB " +
                "${if (isBypass) "[bypass]" else ""}"
            Log.i(TAG, msg)
            return msg
        }
    }

    /** Build a streaming compressor with the same parameters as `applyInPlace`. */
    fun streaming(thresholdDb: Float, ratio: Float, sampleRate: Int = SAMPLE_RATE): Streaming {
        // Construction runs the same range checks as applyInPlace and throws on bad arguments.
        return Streaming(thresholdDb, ratio, sampleRate)
    }
}
