/*
 * Splits a padded sample range into between one and five contiguous segments, each starting on a
 * 256-sample boundary. Every segment except the last gets a crossfade overlap capped by the real
 * samples left after its end. A helper also converts seconds into 256-sample hop frames at the 16
 * kHz model rate.
 */
package com.dortelix.valmerex.audio_enhance.streaming

object StreamingSegmentPlanner {
    // 预热样本数。
    const val WARMUP_SAMPLES: Long = 8192
    // 相邻片段交叉淡化的样本数。
    const val CROSSFADE_SAMPLES: Int = 512
    // 单个片段至少覆盖 20 秒。
    private const val MIN_SEGMENT_SAMPLES: Long = 16_000L * 20
    // 最多拆五段
    const val MAX_SEGMENTS: Int = 5

    // 模型采样率
    private const val SAMPLE_RATE: Long = 16_000L

    // 把秒数换算成 256 样本 hop 的帧数，至少 1 帧
    fun modelChunkFrames(seconds: Int): Int {
        // Integer division, floored at 1: 3 seconds gives 48000/256 = 187 frames, and 0 seconds
        // gives 1.
        return maxOf(1, seconds * SAMPLE_RATE.toInt() / 256)
    }

    // 根据原始长度选择 1-5 段
    fun plan(
        totalSamples: Long,
        paddedSamples: Long,
    ): List<StreamingSegment> {
        require(totalSamples > 0 && paddedSamples >= totalSamples)
        require(paddedSamples >= CROSSFADE_SAMPLES && paddedSamples % 256 == 0L)
        // The count comes from flooring the real length by 320000 samples. 50 s (800000 samples)
        // gives 2, anything under 40 s gives 1, and anything from 120 s up is capped at 5.
        val segmentCount = (totalSamples / MIN_SEGMENT_SAMPLES).toInt().coerceIn(1, MAX_SEGMENTS)
        // 向上取 256 的倍数用于边界对齐
        val baseLength = ((paddedSamples + segmentCount - 1) / segmentCount).alignUp()
        val raw = (0 until segmentCount).mapNotNull { index ->
            val start = index * baseLength
            // Rounding up can push later starts past the padded end, so those segments are dropped
            // and fewer than segmentCount may be returned; the last end is clamped to
            // paddedSamples.
            if (start >= paddedSamples) null else start to minOf(start + baseLength, paddedSamples)
        }
        return raw.mapIndexed { index, (start, end) ->
            // 淡化只在相邻片段之间发生；最后一段没有右侧目标，overlap 为 0。
            val overlap = if (index < raw.lastIndex) {
                // 淡化长度不超过片段结尾之后剩余的真实样本数
                minOf(CROSSFADE_SAMPLES.toLong(), (totalSamples - end).coerceAtLeast(0L)).toInt()
            } else {
                0
            }
            StreamingSegment(index, start, end, overlap)
        }
    }

    // 长度向上对齐到 256 的倍数
    private fun Long.alignUp(): Long {
        return (this + 256 - 1) / 256 * 256
    }
}
