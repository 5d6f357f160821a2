package com.dortelix.valmerex.audio_enhance.io

/** Routes the first [mainCount] samples written downstream and copies the remaining
 *  samples into an in-memory [tail] buffer. Drops further samples once tail is full. */
class TailSplitWriter(
    private val downstream: SampleWriter,
    private val mainCount: Long,
    private val tail: FloatArray,
) : SampleWriter {

    private var received: Long = 0

    /**
     * Capacity counts both parts. For example, mainCount 100 and a 20-sample tail give 120 before
     * any write.
     */
    override fun remaining(): Long = mainCount + tail.size - received

    override fun writeSamples(src: FloatArray, srcOffset: Int, count: Int) {
        if (count <= 0) return
        var consumed = 0
        if (received < mainCount) {
            // Only the share up to mainCount goes downstream. The rest of the same call spills
            // into the tail.
            val toMain = minOf(count.toLong(), mainCount - received).toInt()
            downstream.writeSamples(src, srcOffset, toMain)
            consumed += toMain
            received += toMain
        }
        while (consumed < count) {
            val tailIdx = received - mainCount
            // Samples past the tail's end are dropped, so consumed can finish below count.
            if (tailIdx >= tail.size) break
            tail[tailIdx.toInt()] = src[srcOffset + consumed]
            received += 1
            consumed += 1
        }
    }

    override fun close() {
        downstream.close()
    }
}
