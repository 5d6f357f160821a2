/*
 * Reads a WAV file's RIFF header and walks its chunks, taking format fields from `fmt ` and the
 * position and length of `data`, and skipping other chunks. It then validates the format,
 * accepting only 16-bit mono PCM, logs a summary, and returns a WavFileInfo whose offset lets
 * readers seek straight to the sample data.
 */
package com.dortelix.valmerex.audio_enhance.io

import android.util.Log
import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Parses a WAV header by chunk traversal, skipping any chunks other than `fmt ` and `data`.
 *
 * Only 16-bit mono PCM (audioFormat=1) is accepted.
 */
object WavStreamProbe {

    private const val TAG = "WavStreamProbe"

    /**
     * The file is opened read-only and closed by use on every path, including when a require
     * throws.
     */
    fun probe(file: File): WavFileInfo = RandomAccessFile(file, "r").use { raf ->
        val rid = ByteArray(4)
        raf.readFully(rid)
        require(String(rid) == "RIFF") { "Not a RIFF file: ${file.path}" }
        /* `riffSize` ignored; we walk chunks until we run off EOF. */
        raf.skipBytes(4)
        raf.readFully(rid)
        require(String(rid) == "WAVE") { "RIFF container is not WAVE" }

        var sampleRate = 0
        var channels = 0
        var bitsPerSample = 0
        var audioFormat = 0
        var dataOffset = -1L
        var dataSize = -1L

        // Continues while more than 8 bytes remain past the pointer; chunks may come in any order,
        // and a repeated fmt or data chunk overwrites earlier values.
        while (raf.filePointer < raf.length() - 8) {
            val chunkId = ByteArray(4).also { raf.readFully(it) }
            val sizeBuf = ByteArray(4).also { raf.readFully(it) }
            // The size is an unsigned 32-bit value, so masking keeps large sizes positive; bytes
            // FF FF FF FF give 4294967295, not -1.
            val chunkSize = ByteBuffer.wrap(sizeBuf).order(ByteOrder.LITTLE_ENDIAN).int.toLong() and 0xFFFFFFFFL
            val id = String(chunkId)

            when (id) {
                "fmt " -> {
                    // A fmt body shorter than 16 bytes lacks bitsPerSample, and one longer than
                    // the rest of the file cannot be read in full.
                    require(chunkSize in 16L..(raf.length() - raf.filePointer)) {
                        "Invalid fmt chunk size $chunkSize: $file"
                    }
                    val body = ByteArray(chunkSize.toInt()).also { raf.readFully(it) }
                    val bb = ByteBuffer.wrap(body).order(ByteOrder.LITTLE_ENDIAN)
                    audioFormat = bb.short.toInt() and 0xFFFF
                    channels = bb.short.toInt() and 0xFFFF
                    sampleRate = bb.int
                    /* skip byteRate, blockAlign */
                    bb.int
                    bb.short
                    bitsPerSample = bb.short.toInt() and 0xFFFF
                }
                "data" -> {
                    // Records the offset just after the 8-byte data chunk header, which is where
                    // the first sample starts.
                    dataOffset = raf.filePointer
                    /* Never report more sample data than the file actually holds. */
                    dataSize = minOf(chunkSize, raf.length() - dataOffset)
                    /* Skip over the sample data; only its position and size are recorded. */
                    raf.seek(raf.filePointer + chunkSize)
                }
                else -> raf.seek(raf.filePointer + chunkSize)
            }
            /* Word-align (RIFF pads odd-length chunks). */
            if (chunkSize % 2L == 1L && raf.filePointer < raf.length()) raf.skipBytes(1)
        }

        require(sampleRate > 0 && channels > 0 && bitsPerSample > 0) {
            "WAV missing or invalid fmt chunk: $file"
        }
        require(audioFormat == 1) {
            "Only PCM int16 WAV (format=1) supported; got format=$audioFormat"
        }
        require(bitsPerSample == 16) {
            "Only 16-bit PCM WAV supported; got $bitsPerSample-bit"
        }
        require(channels == 1) {
            "Only mono WAV supported (service should pre-mix); got $channels channels"
        }
        // A missing data chunk leaves both values at -1, and an empty one gives size 0; either
        // case fails here.
        require(dataOffset > 0 && dataSize > 0) {
            "WAV missing data chunk: $file"
        }

        Log.i(TAG, "probe: sr=$sampleRate ch=$channels bps=$bitsPerSample data=${dataSize}B samples=${dataSize / 2} file=${file.name}")

        WavFileInfo(
            sampleRate = sampleRate,
            channels = channels,
            bitsPerSample = bitsPerSample,
            audioFormat = audioFormat,
            dataOffsetBytes = dataOffset,
            dataSizeBytes = dataSize,
        )
    }
}
