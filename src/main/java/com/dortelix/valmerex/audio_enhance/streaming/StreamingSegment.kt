/*
 * Describes a segment by index, sample range and tail length; sampleCount is endSample minus
 * startSample.
 */
package com.dortelix.valmerex.audio_enhance.streaming

data class StreamingSegment(
    val index: Int,
    val startSample: Long,
    val endSample: Long,
    val tailSamples: Int
) {
    val sampleCount: Long
        get() = endSample - startSample
}
