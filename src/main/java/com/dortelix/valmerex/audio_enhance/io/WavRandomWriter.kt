package com.dortelix.valmerex.audio_enhance.io

import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Pre-allocating WAV writer: the file header + total data size are written up front, then
 * samples are written at the cursor. Multiple WavRandomWriter instances can write disjoint
 * sample ranges of the same output file.
 *
 * scratchSamples bounds the per-call working set (mirrors WavRandomReader).
 */
class WavRandomWriter(
    private val file: File,
    /* Range of output samples owned by this writer: [startSample, endSample). */
    private val startSample: Long,
    private val endSample: Long,
    private val dataOffsetBytes: Long,
    private val scratchSamples: Int = 16384,
) : SampleWriter {

    init {
        require(startSample >= 0 && endSample >= startSample) {
            "bad sample range [$startSample,$endSample)"
        }
    }

    /**
     * Each writer opens its own handle. Mode "rw" does not truncate, so the preallocated header
     * and length survive while writers fill disjoint ranges.
     */
    private val raf = RandomAccessFile(file, "rw").also {
        it.seek(dataOffsetBytes + (2L * startSample))
    }
    private val scratch = ByteArray(scratchSamples * 2)
    private var cursorSample: Long = startSample

    override fun remaining(): Long = endSample - cursorSample

    override fun writeSamples(src: FloatArray, srcOffset: Int, count: Int) {
        require(srcOffset >= 0 && count >= 0 && srcOffset + count <= src.size) {
            "srcOffset=$srcOffset count=$count src.size=${src.size}"
        }
        if (count == 0) return
        // An over-long write fails as a whole before any byte reaches the file.
        require(count <= remaining()) {
            "write past end: count=$count remaining=${remaining()}"
        }

        var written = 0
        while (written < count) {
            val batch = minOf(scratchSamples, count - written)
            // The buffer is rewrapped for each batch so putShort starts again at index 0 of
            // scratch.
            val bb = ByteBuffer.wrap(scratch, 0, batch * 2).order(ByteOrder.LITTLE_ENDIAN)
            for (i in 0 until batch) {
                // The value is clamped before scaling so out-of-range floats saturate instead of
                // wrapping in the toShort cast. The scale is 32767, so 1.0 gives 32767 and -1.0
                // gives -32767.
                val f = src[srcOffset + written + i].coerceIn(-1f, 1f)
                // toInt truncates toward zero. For example, 0.5 * 32767 = 16383.5 becomes 16383.
                bb.putShort((f * 32767f).toInt().toShort())
            }
            // Batches land back to back because only this writer moves its own raf position.
            raf.write(scratch, 0, batch * 2)
            written += batch
        }
        cursorSample += written
    }

    override fun close() {
        runCatching { raf.close() }
    }

    companion object {
        private const val HEADER_SIZE = 44

        /* Fixed output format: 16 kHz mono int16. */
        private const val SAMPLE_RATE = 16000
        private const val CHANNELS = 1
        private const val BITS_PER_SAMPLE = 16
        /**
         * This works out to 16000 * 1 * 16 / 8 = 32000 bytes per second, and BLOCK_ALIGN to 2.
         */
        private const val BYTE_RATE = SAMPLE_RATE * CHANNELS * BITS_PER_SAMPLE / 8
        private const val BLOCK_ALIGN = CHANNELS * BITS_PER_SAMPLE / 8

        /**
         * Creates the output WAV file with a full 44-byte header for PCM/16 kHz/mono and a
         * `data` chunk sized for [totalSamples] 16-bit samples, then releases the file handle.
         * Returns the byte offset where a subsequent WavRandomWriter should start writing.
         */
        fun createAndPreallocate(file: File, totalSamples: Long): Long {
            // At 2 bytes per sample, one second of 16000 samples needs 32000 data bytes.
            val dataBytes = totalSamples * BLOCK_ALIGN
            // Negative sample counts are rejected, along with sizes near the 32-bit limit of the
            // header size fields.
            require(dataBytes in 0L until 2_147_483_632L) {
                "totalSamples $totalSamples → dataSize $dataBytes out of WAV range"
            }

            file.parentFile?.mkdirs()
            if (file.exists()) file.delete()

            val raf = RandomAccessFile(file, "rw")
            try {
                val bb = ByteBuffer.allocate(HEADER_SIZE).order(ByteOrder.LITTLE_ENDIAN)
                bb.put("RIFF".toByteArray())
                // The RIFF size counts everything after this field: 36 header bytes plus the data.
                bb.putInt((36 + dataBytes).toInt())
                bb.put("WAVE".toByteArray())
                bb.put("fmt ".toByteArray())
                bb.putInt(16)
                bb.putShort(1)                          // PCM
                bb.putShort(CHANNELS.toShort())
                bb.putInt(SAMPLE_RATE)
                bb.putInt(BYTE_RATE)
                bb.putShort(BLOCK_ALIGN.toShort())
                bb.putShort(BITS_PER_SAMPLE.toShort())
                bb.put("data".toByteArray())
                bb.putInt(dataBytes.toInt())
                raf.write(bb.array())
                /* Extend the file to its full size up front. */
                raf.setLength(HEADER_SIZE + dataBytes)
            } finally {
                // Closing in finally releases the handle even if writing the header or extending
                // the file fails.
                raf.close()
            }
            // This is always 44, because the header holds no chunks besides fmt and data.
            return HEADER_SIZE.toLong()
        }
    }
}
