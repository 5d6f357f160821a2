/*
 * Holds probed WAV format fields and the data chunk position; totalSamples counts frames assuming
 * two bytes per channel.
 */
package com.dortelix.valmerex.audio_enhance.io

data class WavFileInfo(
    val sampleRate: Int,
    val channels: Int,
    val bitsPerSample: Int,
    val audioFormat: Int,
    val dataOffsetBytes: Long,
    val dataSizeBytes: Long,
) {
    /* Assumes 16-bit samples. */
    val totalSamples: Long
        get() = dataSizeBytes / (channels * 2)
}
