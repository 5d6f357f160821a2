/*
 * Turns per-segment fractional progress into an overall fraction of totalSamples, returning a
 * value only when the whole-number percent rises. Each segment's best completed count is kept by
 * index, and the running total grows by the increase only, so segments may report in any order;
 * update is synchronized.
 */
package com.dortelix.valmerex.audio_enhance.streaming

class StreamingSegmentProgressReporter(
    /** 增强任务的总样本数。 */
    private val totalSamples: Long
) {
    init {
        require(totalSamples > 0) {
            "进度汇总的总样本数必须为正数"
        }
    }

    // 每段已完成的样本数
    private val completedBySegment = LinkedHashMap<Int, Long>()
    private var completedSamples = 0L
    private var lastReportedPercent = 0

    // 返回整体完成比例（0..1）；整体百分比没有增长时返回 null
    @Synchronized
    fun update(segment: StreamingSegment, fraction: Float): Double? {
        if (!fraction.isFinite()) return null

        val normalized = fraction.coerceIn(0f, 1f).toDouble()
        // Bounds are clamped to [0, totalSamples], so segment samples lying in padding count
        // toward nothing.
        val segmentStart = segment.startSample.coerceIn(0L, totalSamples)
        val segmentEnd = segment.endSample.coerceIn(segmentStart, totalSamples)
        val segmentLength = segmentEnd - segmentStart
        // A 400000-sample segment at fraction 0.5 counts 200000.
        val segmentCompleted = (segmentLength * normalized).toLong().coerceAtMost(segmentLength)
        val previous = completedBySegment[segment.index] ?: 0L
        // 忽略重复或回退的单段进度
        if (segmentCompleted <= previous) return null

        // 累计进度总和
        completedBySegment[segment.index] = segmentCompleted
        completedSamples += segmentCompleted - previous

        // Integer percent: 799999 of 800000 is 99, so the fraction is returned only once the total
        // reaches 800000 and the percent rises to 100.
        val overallPercent = (completedSamples * 100 / totalSamples).coerceAtMost(100L)
        if (overallPercent <= lastReportedPercent) return null

        lastReportedPercent = overallPercent.toInt()
        return (completedSamples.toDouble() / totalSamples).coerceAtMost(1.0)
    }
}
