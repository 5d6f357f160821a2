/*
 * Chains two readers so reads drain the first and then continue from the second; remaining sums
 * both, and close closes both.
 */
package com.dortelix.valmerex.audio_enhance.io

/** Concatenates two SampleReaders end to end: all of [first], then all of [second]. */
class ConcatSampleReader(
    private val first: SampleReader,
    private val second: SampleReader,
) : SampleReader {

    override fun remaining(): Long = first.remaining() + second.remaining()

    override fun readSamples(dest: FloatArray, destOffset: Int, count: Int): Int {
        var total = 0
        if (first.remaining() > 0) {
            val n = first.readSamples(dest, destOffset, count)
            total += n
        }
        // Tops up a short first read: with 10 requested and 4 read, the second reader is asked for
        // 6 at destOffset + 4.
        if (total < count && second.remaining() > 0) {
            val n = second.readSamples(dest, destOffset + total, count - total)
            total += n
        }
        return total
    }

    override fun close() {
        first.close()
        second.close()
    }
}
