/*
 * Measures the integrated loudness of 16 kHz mono float samples and can scale a whole buffer
 * toward a target level. Every path feeds samples through the two K-weight stages in series and
 * sums the squared output into 1600-sample hops. It slides a four-hop (6400-sample) window one hop
 * at a time and applies the absolute and relative gates to each window's mean square. measure()
 * does this over one array, and StreamingMeasurer does it across chunks and hands out Snapshots
 * that mergeMeasurements joins in order into one hop sequence. normalizeInPlace calls measure()
 * and then multiplies the array by a gain that never lowers the level.
 */
package com.dortelix.valmerex.audio_enhance.dsp

import android.util.Log
import kotlin.math.abs
import kotlin.math.log10
import kotlin.math.pow

/**
 * EBU R128 / ITU-R BS.1770 响度测量 + 按目标 LUFS 缩放。
 *
 * 流程：K 计权（高通 + RLB 高搁）→ 0.4s 块（hop 0.1s）→ 绝对门 (-70) → 相对门 (-10 LU)。
 */
object Loudness {

    /**
     * measure and StreamingMeasurer reject any other rate through require, while mergeMeasurements
     * takes its hop and block sizes straight from this constant.
     */
    private const val SAMPLE_RATE = 16000
    private const val BLOCK_DURATION_S = 0.4
    private const val BLOCK_HOP_S = 0.1
    /**
     * A block passes when -0.691 + 10·log10(meanSquare) ≥ -70, which is a mean square of about
     * 1.17e-7 or more.
     */
    private const val ABSOLUTE_GATE_LUFS = -70.0
    /**
     * This is added to the loudness of the blocks that passed the absolute gate, so an ungated -20
     * LUFS gives a -30 LUFS threshold.
     */
    private const val RELATIVE_GATE_LU = -10.0
    /**
     * A mean square of 1.0 maps to -0.691 LUFS, and 0.01 maps to -20.691 LUFS.
     */
    private const val LUFS_OFFSET = -0.691  // BS.1770 常数（= -0.691 dB）
    private const val TAG = "Loudness"

    /**
     * 测量结果：原样本上的统计量（不修改数组）。
     * [integratedLufs] 为含双门的 BS.1770 积分 LUFS。
     */
    data class Measurement(
        val integratedLufs: Double,
        val ungatedLufs: Double,
        val peakLinear: Float,
        val gatedBlockCount: Int,
        val totalBlockCount: Int
    )

    /**
     * 峰值绝对值 + K 计权分块能量：
     * 1. 全局峰 |x| → [Measurement.peakLinear]
     * 2. K 计权后按 0.1s hop 累加平方和，每个 0.4s 块由 hopsPerBlock 个 hop 组成
     * 3. 绝对门 -70 → 未门均值 → 相对门 -10 LU → 门后均值 → LUFS
     *
     * 静音或未过绝对门 → [Measurement.integratedLufs] / [Measurement.ungatedLufs] 为 [Double.NEGATIVE_INFINITY]。
     */
    fun measure(
        samples: FloatArray,
        sampleRate: Int = SAMPLE_RATE
    ): Measurement {
        require(sampleRate == SAMPLE_RATE) { "Loudness expects fs=$SAMPLE_RATE, got $sampleRate" }
        /**
         * Empty input returns before the hop arithmetic, with peak 0 and both block counts 0.
         */
        if (samples.isEmpty()) return Measurement(Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY, 0f, 0, 0)

        val hopSamples = (sampleRate * BLOCK_HOP_S).toInt()
        val blockSamples = (sampleRate * BLOCK_DURATION_S).toInt()
        /**
         * At 16 kHz a hop is 1600 samples, a block is 6400 samples and a block holds 4 hops, so
         * adjacent blocks share three hops.
         */
        val hopsPerBlock = blockSamples / hopSamples

        val pre = KWeightPreFilter(sampleRate.toDouble())
        val rlb = KWeightRlbFilter(sampleRate.toDouble())
        /**
         * This is a ceiling division: 4000 samples give 3 hops, and the last hop holds the 800
         * leftover samples.
         */
        val numHops = (samples.size + hopSamples - 1) / hopSamples
        val hopSs = DoubleArray(numHops)
        var hopIdx = 0
        var inHopCount = 0
        var hopAcc = 0.0
        var peak = 0f
        for (x in samples) {
            // The peak comes from the raw input, before K weighting.
            val a = if (x < 0f) -x else x
            if (a > peak) peak = a
            val y = rlb.process(pre.process(x)).toDouble()
            hopAcc += y * y
            // When a hop fills, its sum is stored and the accumulator restarts, so hopSs[k] covers
            // samples 1600k through 1600k+1599.
            if (++inHopCount >= hopSamples) {
                hopSs[hopIdx++] = hopAcc
                inHopCount = 0
                hopAcc = 0.0
            }
        }
        /**
         * A trailing partial hop is stored as its own hop, and numHops already reserved a slot for
         * it, so hopIdx < numHops holds whenever inHopCount > 0.
         */
        if (inHopCount > 0 && hopIdx < numHops) hopSs[hopIdx++] = hopAcc

        /**
         * This counts the four-hop windows stepping one hop at a time: 10 hops give 7 blocks, and
         * fewer than 4 hops give none.
         */
        val blockCount = (hopIdx - hopsPerBlock + 1).coerceAtLeast(0)
        /**
         * With under 0.4 s of audio no gating runs. The summed energy is divided by the real
         * sample count and both LUFS fields get the same value. gatedBlockCount is 1 only for
         * positive energy, and totalBlockCount stays 0.
         */
        if (blockCount <= 0) {
            var sumAll = 0.0
            for (h in 0 until hopIdx) sumAll += hopSs[h]
            val meanAll = if (samples.isNotEmpty()) sumAll / samples.size else 0.0
            val l = if (meanAll > 0) LUFS_OFFSET + 10 * log10(meanAll) else Double.NEGATIVE_INFINITY
            return Measurement(l, l, peak, if (meanAll > 0) 1 else 0, 0)
        }

        val blockMeanSquares = ArrayList<Double>(blockCount)
        for (b in 0 until blockCount) {
            var sum = 0.0
            for (h in 0 until hopsPerBlock) sum += hopSs[b + h]
            // The divisor is always blockSamples (6400), even for a block that ends in a shorter
            // trailing hop.
            val mean = sum / blockSamples
            // Zero-energy blocks are skipped before log10 is taken, but they still count toward
            // totalBlockCount.
            if (mean <= 0) continue
            val lufs = LUFS_OFFSET + 10 * log10(mean)
            if (lufs >= ABSOLUTE_GATE_LUFS) blockMeanSquares.add(mean)
        }

        /**
         * When no block passes the absolute gate, both loudness values are negative infinity,
         * while peak and totalBlockCount are still reported.
         */
        if (blockMeanSquares.isEmpty()) {
            return Measurement(Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY, peak, 0, blockCount)
        }

        /**
         * The blocks are averaged in the energy domain rather than as LUFS values; loudness is
         * computed only to compare against the thresholds.
         */
        var ungated = blockMeanSquares.average()
        val ungatedLufs = LUFS_OFFSET + 10 * log10(ungated)
        val relThreshold = ungatedLufs + RELATIVE_GATE_LU
        val keptMeanSquares = blockMeanSquares.filter {
            LUFS_OFFSET + 10 * log10(it) >= relThreshold
        }
        /**
         * The loudest gated block is never below the mean of all gated blocks, and the threshold
         * sits 10 LU under that mean, so at least one block survives and the first branch is the
         * one taken.
         */
        val kept = when {
            keptMeanSquares.isNotEmpty() -> {
                ungated = keptMeanSquares.average()
                keptMeanSquares.size
            }
            else -> keptMeanSquares.size
        }

        /**
         * At this point ungated holds the relative-gated mean, which is positive because only
         * positive means entered the list.
         */
        val integrated = if (ungated > 0) {
            LUFS_OFFSET + 10 * log10(ungated)
        } else {
            Double.NEGATIVE_INFINITY
        }

        return Measurement(
            integratedLufs = integrated,
            ungatedLufs = ungatedLufs,
            peakLinear = peak,
            gatedBlockCount = kept,
            totalBlockCount = blockCount
        )
    }

    /**
     * 流式响度测量器：喂 chunk → 可随时取 [Snapshot] → 结束时 [measurement]。
     *
     * hop / 块 / 门限流程与 [measure] 相同。
     */
    class StreamingMeasurer(
        val sampleRate: Int,
        expectedTotalSamples: Long
    ) {
        private val hopSamples: Int
        private val blockSamples: Int
        private val hopsPerBlock: Int
        private val pre: KWeightPreFilter
        private val rlb: KWeightRlbFilter

        /**
         * This array grows as hops complete, and only indices below hopIdx are meaningful. Entries
         * there are never rewritten, so a Snapshot taken earlier still reads valid values up to
         * its hopCount.
         */
        private var hopSs: DoubleArray
        private var hopIdx: Int = 0
        private var inHopCount: Int = 0
        private var hopAcc: Double = 0.0
        private var peak: Float = 0f
        /**
         * This counts every sample fed, including those in an unfinished hop, and is the divisor
         * when the input is too short to form a block.
         */
        private var totalSamples: Long = 0

        init {
            require(sampleRate == SAMPLE_RATE) {
                "fs=$SAMPLE_RATE only; got $sampleRate"
            }
            require(expectedTotalSamples >= 0) {
                "expectedTotalSamples must be ≥ 0: $expectedTotalSamples"
            }
            hopSamples = (sampleRate * BLOCK_HOP_S).toInt()
            blockSamples = (sampleRate * BLOCK_DURATION_S).toInt()
            hopsPerBlock = blockSamples / hopSamples
            pre = KWeightPreFilter(sampleRate.toDouble())
            rlb = KWeightRlbFilter(sampleRate.toDouble())
            // 预分配容量：向上取整的 hop 数，至少 16
            val initialCap = ((expectedTotalSamples + hopSamples - 1L) / hopSamples)
                .coerceAtLeast(16L).coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
            // For 16000 expected samples the capacity is 10 hops. feedChunk doubles the array when
            // the estimate falls short, so the estimate only affects how often the array is
            // reallocated.
            hopSs = DoubleArray(initialCap)
        }

        /**
         * Samples in [offset, offset+count) are handled exactly as in measure(). Hop state and the
         * filter instances persist between calls, so hop boundaries do not depend on how the input
         * is split into chunks.
         */
        fun feedChunk(samples: FloatArray, offset: Int, count: Int) {
            require(offset >= 0 && count >= 0 && offset + count <= samples.size)
            val end = offset + count
            var i = offset
            while (i < end) {
                val x = samples[i]
                val a = if (x < 0f) -x else x
                if (a > peak) peak = a
                val y = rlb.process(pre.process(x)).toDouble()
                hopAcc += y * y
                inHopCount++
                if (inHopCount >= hopSamples) {
                    if (hopIdx >= hopSs.size) {
                        // Doubling keeps appends amortized constant time, and the old array stays
                        // with any Snapshot that still refers to it.
                        hopSs = hopSs.copyOf(hopSs.size * 2)
                    }
                    hopSs[hopIdx++] = hopAcc
                    hopAcc = 0.0
                    inHopCount = 0
                }
                i++
            }
            // A count of zero leaves every field unchanged.
            totalSamples += count
        }

        /**
         * The snapshot refers to the live hop array and carries the unfinished hop separately.
         * mergeMeasurements can therefore close that hop without changing this measurer, which
         * keeps accepting chunks.
         */
        fun snapshot(): Snapshot = Snapshot(
            hopSs = hopSs,
            hopCount = hopIdx,
            peak = peak,
            totalSamples = totalSamples,
            pendingHopAcc = hopAcc,
            pendingInHopCount = inHopCount
        )

        /**
         * 完成整段测量，返回与 [Loudness.measure] 同契约的 [Measurement]。
         *
         * 流程：
         * 1. 把残留 `inHopCount > 0` 的 partial hop 视作末尾完整 hop（与 [Loudness.measure] 的 `inHopCount > 0 && hopIdx < numHops` 路径一致）；
         * 2. blocks / abs / rel gate / mean 与 [Loudness.measure] 相同。
         */
        fun measurement(): Measurement {
            // 末尾 partial hop 当完整 hop 收尾
            if (inHopCount > 0) {
                // The pending partial hop is appended like a full hop, matching measure(). Its sum
                // is still divided by 6400 in every block that contains it. It is then no longer
                // pending, so a later call or snapshot does not count it again.
                if (hopIdx >= hopSs.size) hopSs = hopSs.copyOf(hopSs.size * 2)
                hopSs[hopIdx++] = hopAcc
                hopAcc = 0.0
                inHopCount = 0
            }

            val totalBlocks = (hopIdx - hopsPerBlock + 1).coerceAtLeast(0)
            if (totalBlocks <= 0) {
                var sumAll = 0.0
                for (h in 0 until hopIdx) sumAll += hopSs[h]
                // Dividing by totalSamples mirrors measure()'s division by samples.size.
                val meanAll = if (totalSamples > 0) sumAll / totalSamples else 0.0
                val l = if (meanAll > 0) LUFS_OFFSET + 10 * log10(meanAll) else Double.NEGATIVE_INFINITY
                return Measurement(l, l, peak, if (meanAll > 0) 1 else 0, 0)
            }

            val blockMeanSquares = ArrayList<Double>(totalBlocks)
            for (b in 0 until totalBlocks) {
                var sum = 0.0
                for (h in 0 until hopsPerBlock) sum += hopSs[b + h]
                val mean = sum / blockSamples
                if (mean <= 0) continue
                val lufs = LUFS_OFFSET + 10 * log10(mean)
                if (lufs >= ABSOLUTE_GATE_LUFS) blockMeanSquares.add(mean)
            }

            if (blockMeanSquares.isEmpty()) {
                return Measurement(Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY, peak, 0, totalBlocks)
            }

            val ungated = blockMeanSquares.average()
            val ungatedLufs = LUFS_OFFSET + 10 * log10(ungated)
            val relThreshold = ungatedLufs + RELATIVE_GATE_LU
            val kept = blockMeanSquares.filter { LUFS_OFFSET + 10 * log10(it) >= relThreshold }
            // If the relative gate keeps nothing, this falls back to the absolute-gated mean, and
            // gatedBlockCount is then 0.
            val keptMean2 = if (kept.isNotEmpty()) kept.average() else ungated

            val integrated = if (keptMean2 > 0) LUFS_OFFSET + 10 * log10(keptMean2)
                else Double.NEGATIVE_INFINITY
            return Measurement(
                integratedLufs = integrated,
                ungatedLufs = ungatedLufs,
                peakLinear = peak,
                gatedBlockCount = kept.size,
                totalBlockCount = totalBlocks
            )
        }

        /**
         * 流式测量 snapshot：捕获当前累加器状态，供 [mergeMeasurements] 拼接多段。
         *
         * 字段：
         * - [hopSs] / [hopCount]：已完结的 hop 平方和及其数量；
         * - [peak]：`|x|` 峰值；
         * - [totalSamples]：已消费样本数；
         * - [pendingHopAcc] / [pendingInHopCount]：hop 边界未触发时的残留 partial accumulator。
         */
        data class Snapshot(
            val hopSs: DoubleArray,
            val hopCount: Int,
            val peak: Float,
            val totalSamples: Long,
            val pendingHopAcc: Double,
            val pendingInHopCount: Int
        )
    }

    /**
     * 合并多段 [StreamingMeasurer.Snapshot]：按 segment 顺序把各 hop 平方和拼回完整 hop 序列
     * （每段残留的 partial hop 视作一个完整 hop），然后用与 [measure] 相同的 gating 流程重算 LUFS。
     * 峰值取各段最大值。
     */
    fun mergeMeasurements(snapshots: List<StreamingMeasurer.Snapshot>): Measurement {
        // With no snapshots the result matches an empty measure(): negative infinity loudness and
        // zero counts.
        if (snapshots.isEmpty()) return Measurement(
            integratedLufs = Double.NEGATIVE_INFINITY,
            ungatedLufs = Double.NEGATIVE_INFINITY,
            peakLinear = 0f, gatedBlockCount = 0, totalBlockCount = 0
        )

        // 第一遍：统计总 hop 数 + 拼峰 + 拼总样本数
        var totalHopCount = 0
        var totalPeak = 0f
        var totalSamples = 0L
        for (snap in snapshots) {
            totalHopCount += snap.hopCount
            // Each segment's pending partial hop counts as one extra hop, so hop boundaries
            // restart at every segment. Two 2400-sample segments give 2+2 hops, where one
            // continuous 4800-sample stream would give 3.
            if (snap.pendingInHopCount > 0) totalHopCount++  // pending partial 当完整
            totalSamples += snap.totalSamples
            // The merged peak is the largest segment peak.
            if (snap.peak > totalPeak) totalPeak = snap.peak
        }

        // 第二遍：按 segment 顺序把 per-hop ss 拼回全局数组（pending hop 当尾行）
        val totalHopSs = DoubleArray(totalHopCount)
        var writeIdx = 0
        for (snap in snapshots) {
            for (i in 0 until snap.hopCount) {
                // Only the first hopCount entries are read, so later growth of a measurer's array
                // after the snapshot does not affect the merge.
                totalHopSs[writeIdx++] = snap.hopSs[i]
            }
            if (snap.pendingInHopCount > 0) {
                totalHopSs[writeIdx++] = snap.pendingHopAcc
            }
        }

        // 第三遍：0.4s blocks + 绝对门 / 相对门（与 measurement() 一致）
        val hopSamples = (SAMPLE_RATE * BLOCK_HOP_S).toInt()
        val blockSamples = (SAMPLE_RATE * BLOCK_DURATION_S).toInt()
        val hopsPerBlock = blockSamples / hopSamples
        // Windows slide over the joined sequence, so a block can span two segments.
        val totalBlocks = (totalHopCount - hopsPerBlock + 1).coerceAtLeast(0)

        if (totalBlocks <= 0) {
            var sumAll = 0.0
            for (h in 0 until totalHopCount) sumAll += totalHopSs[h]
            // totalSamples is the sum over all segments, including their partial hops.
            val meanAll = if (totalSamples > 0) sumAll / totalSamples else 0.0
            val l = if (meanAll > 0) LUFS_OFFSET + 10 * log10(meanAll) else Double.NEGATIVE_INFINITY
            return Measurement(l, l, totalPeak, if (meanAll > 0) 1 else 0, 0)
        }

        val blockMeanSquares = ArrayList<Double>(totalBlocks)
        for (b in 0 until totalBlocks) {
            var sum = 0.0
            for (h in 0 until hopsPerBlock) sum += totalHopSs[b + h]
            val mean = sum / blockSamples
            if (mean <= 0) continue
            val lufs = LUFS_OFFSET + 10 * log10(mean)
            if (lufs >= ABSOLUTE_GATE_LUFS) blockMeanSquares.add(mean)
        }

        if (blockMeanSquares.isEmpty()) {
            return Measurement(Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY, totalPeak, 0, totalBlocks)
        }

        var ungated = blockMeanSquares.average()
        val ungatedLufs = LUFS_OFFSET + 10 * log10(ungated)
        val relThreshold = ungatedLufs + RELATIVE_GATE_LU
        val keptMeanSquares = blockMeanSquares.filter { LUFS_OFFSET + 10 * log10(it) >= relThreshold }
        // Returning 0 here leaves ungated as the absolute-gated mean, which matches
        // measurement()'s fallback.
        val keptSize = if (keptMeanSquares.isNotEmpty()) {
            ungated = keptMeanSquares.average()
            keptMeanSquares.size
        } else 0

        val integrated = if (ungated > 0) LUFS_OFFSET + 10 * log10(ungated) else Double.NEGATIVE_INFINITY
        return Measurement(
            integratedLufs = integrated,
            ungatedLufs = ungatedLufs,
            peakLinear = totalPeak,
            gatedBlockCount = keptSize,
            totalBlockCount = totalBlocks
        )
    }

    /**
     * 创建一个新的流式测量器。
     */
    fun streamingMeasurer(
        sampleRate: Int = SAMPLE_RATE,
        expectedTotalSamples: Long,
    ): StreamingMeasurer = StreamingMeasurer(sampleRate, expectedTotalSamples)

    /**
     * 按目标 LUFS 对 [samples] 整段缩放。旁路或积分响度非有限值时增益为 1.0；
     * 增益 dB 限制在 [0, gainDbCap] 内。
     *
     * @param samples 原地修改
     * @param targetLufs 目标响度
     * @param gainDbCap 整段最大正增益（dB）；≤0 视为旁路
     * @return 测量结果与实际应用的线性增益
     */
    fun normalizeInPlace(
        samples: FloatArray,
        sampleRate: Int = SAMPLE_RATE,
        targetLufs: Double,
        gainDbCap: Float
    ): Pair<Measurement, Float> {
        // The measurement is taken before scaling, so the returned Measurement describes the
        // input, not the output.
        val m = measure(samples, sampleRate)
        // A cap at or below zero skips scaling but still returns the measurement with a gain of 1.
        if (gainDbCap <= 0f) {
            Log.i(TAG, "loudness disabled (gainDbCap=0); measurement=$m")
            return m to 1.0f
        }
        // Silence, or audio where no block passes the absolute gate, gives a non-finite integrated
        // value, so no gain is applied.
        if (samples.isEmpty() || !m.integratedLufs.isFinite()) {
            Log.w(TAG, "integrated LUFS not finite (silence?); skip gain. measurement=$m")
            return m to 1.0f
        }

        val wantedDb = (targetLufs - m.integratedLufs).toFloat()
        // The 0 dB floor means input louder than the target is never attenuated. For example,
        // integrated -23 with target -16 and cap 6 gives wanted 7, applied 6, and a gain of
        // 10^(6/20) ≈ 1.995.
        val appliedDb = wantedDb.coerceIn(0f, gainDbCap)
        val gain = 10.0.pow(appliedDb / 20.0).toFloat()

        Log.i(
            TAG,
            "integrated=${"%.2f".format(m.integratedLufs)} LUFS → " +
                "target=${"%.2f".format(targetLufs)} LUFS, " +
                "wanted=${"%.2f".format(wantedDb)} dB, cap=${gainDbCap} dB, " +
                "applied=${"%.2f".format(appliedDb)} dB " +
                "(blocks=${m.gatedBlockCount}/${m.totalBlockCount}, peakBefore=${"%.3f".format(m.peakLinear)})"
        )
        // A gain within 1e-4 of unity, as when appliedDb is 0, returns without touching the
        // samples.
        if (abs(gain - 1.0f) < 1e-4f) return m to gain
        // Every sample is multiplied by the same factor, so the new peak is about peakLinear ×
        // gain; a peak of 0.6 with gain 1.995 becomes about 1.2.
        for (i in samples.indices) samples[i] *= gain
        return m to gain
    }
}
