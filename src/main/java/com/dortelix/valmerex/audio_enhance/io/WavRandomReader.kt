package com.dortelix.valmerex.audio_enhance.io

import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Sequential reader of 16-bit PCM samples over a sample range of a WAV file. The per-call
 * working set is bounded by [scratchSamples] * 2 bytes regardless of total samples read.
 */
class WavRandomReader(
    private val file: File,
    private val info: WavFileInfo,
    /* Range covered by this reader: [startSample, endSample) within the original WAV. */
    private val startSample: Long,
    private val endSample: Long,
    private val scratchSamples: Int = 16384,
) : SampleReader {

    init {
        require(startSample >= 0 && endSample <= info.totalSamples && startSample <= endSample) {
            "Sample range [$startSample,$endSample) out of [0,${info.totalSamples})"
        }
    }

    private val raf = RandomAccessFile(file, "r").also {
        // The byte position of sample s is dataOffsetBytes + 2 * s, one 16-bit channel per sample.
        // For example, sample 1000 with a 44-byte offset is at byte 2044.
        it.seek(info.dataOffsetBytes + (2L * startSample))
    }
    private val scratch = ByteArray(scratchSamples * 2)
    private var cursorSample: Long = startSample

    override fun remaining(): Long = endSample - cursorSample

    override fun readSamples(dest: FloatArray, destOffset: Int, count: Int): Int {
        require(destOffset >= 0 && count >= 0 && destOffset + count <= dest.size) {
            "destOffset=$destOffset count=$count dest.size=${dest.size}"
        }
        if (count == 0) return 0
        // Reads are clipped at endSample, so a request past the range returns fewer samples and
        // never data beyond it.
        val toRead = minOf(count.toLong(), remaining()).toInt()
        if (toRead == 0) return 0

        var written = 0
        while (written < toRead) {
            val batch = minOf(scratchSamples, toRead - written)
            // readFully throws EOFException if the file holds fewer bytes than the probed data
            // size.
            raf.readFully(scratch, 0, batch * 2)
            val bb = ByteBuffer.wrap(scratch, 0, batch * 2).order(ByteOrder.LITTLE_ENDIAN)
            for (i in 0 until batch) {
                /* Scale int16 to [-1, 1) by 1/32768. */
                dest[destOffset + written + i] = bb.short * 3.0517578e-5f
            }
            written += batch
        }
        cursorSample += written
        return written
    }

    /** Repositions cursor without a read. */
    fun seekTo(absoluteSample: Long) {
        require(absoluteSample in startSample..endSample) {
            "seek $absoluteSample out of [$startSample,$endSample]"
        }
        // Seeking to endSample is allowed and leaves remaining() at zero.
        raf.seek(info.dataOffsetBytes + (2L * absoluteSample))
        cursorSample = absoluteSample
    }

    override fun close() {
        // Errors from closing are swallowed, so close() never throws.
        runCatching { raf.close() }
    }
}
