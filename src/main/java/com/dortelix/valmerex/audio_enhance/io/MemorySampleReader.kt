/*
 * Serves samples from a fixed slice of an in-memory array, copying them out and advancing a cursor
 * from startSample toward endSample.
 */
package com.dortelix.valmerex.audio_enhance.io

/** Walks a subrange of an in-memory FloatArray. */
class MemorySampleReader(
    private val samples: FloatArray,
    private val startSample: Int,
    private val endSample: Int,
) : SampleReader {

    init {
        require(startSample in 0..samples.size && startSample <= endSample && endSample <= samples.size) {
            "Sample range [$startSample,$endSample) out of [0,${samples.size}]"
        }
    }

    private var cursor: Int = startSample

    override fun remaining(): Long = (endSample - cursor).toLong()

    override fun readSamples(dest: FloatArray, destOffset: Int, count: Int): Int {
        // Clamps to what is left, so an exhausted range returns 0 without copying; with 5 left and
        // 8 requested, it copies 5.
        val n = minOf(count, endSample - cursor)
        if (n <= 0) return 0
        System.arraycopy(samples, cursor, dest, destOffset, n)
        cursor += n
        return n
    }

    override fun close() {}
}
