/*
 * Fills a fixed slice of an in-memory array with incoming samples, advancing a cursor and
 * rejecting any write that would run past endSample.
 */
package com.dortelix.valmerex.audio_enhance.io

/** Writes into an in-memory FloatArray subrange. */
class MemorySampleWriter(
    private val samples: FloatArray,
    private val startSample: Int,
    private val endSample: Int,
) : SampleWriter {

    init {
        require(startSample in 0..samples.size && startSample <= endSample && endSample <= samples.size) {
            "Sample range [$startSample,$endSample) out of [0,${samples.size}]"
        }
    }

    private var cursor: Int = startSample

    override fun remaining(): Long = (endSample - cursor).toLong()

    override fun writeSamples(src: FloatArray, srcOffset: Int, count: Int) {
        if (count == 0) return
        // Overflow is not clamped: with 3 slots left, writing 4 throws and leaves the cursor
        // unchanged.
        require(count <= endSample - cursor) {
            "write past end: count=$count remaining=${endSample - cursor}"
        }
        System.arraycopy(src, srcOffset, samples, cursor, count)
        cursor += count
    }

    override fun close() {}
}
