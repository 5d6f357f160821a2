/*
 * Reads the original number of samples from source, then returns zeros until padded samples have
 * been produced in total, and fails if source ends before the original length is reached. close
 * leaves source open.
 */
package com.dortelix.valmerex.audio_enhance.streaming

import com.dortelix.valmerex.audio_enhance.io.SampleReader

class StreamingPaddedReader(
    private val source: SampleReader,
    private val original: Long,
    private val padded: Long
) : SampleReader {
    private var consumed = 0L

    override fun remaining(): Long = padded - consumed

    override fun readSamples(dest: FloatArray, destOffset: Int, count: Int): Int {
        require(destOffset >= 0 && count >= 0 && destOffset + count <= dest.size)
        val wanted = minOf(count.toLong(), remaining()).toInt()
        // Example: original 100, padded 128, consumed 90 and count 64 give wanted 38, so 10
        // samples come from source and 28 are zeros.
        val originalCount = minOf(wanted.toLong(), (original - consumed).coerceAtLeast(0L)).toInt()
        var offset = 0
        while (offset < originalCount) {
            val read = source.readSamples(dest, destOffset + offset, originalCount - offset)
            if (read <= 0) error("\u8f93\u5165\u97f3\u9891\u63d0\u524d\u7ed3\u675f")
            offset += read
        }
        // Past the original length, the output is zero padding.
        dest.fill(0f, destOffset + originalCount, destOffset + wanted)
        consumed += wanted
        return wanted
    }

    override fun close() = Unit
}
