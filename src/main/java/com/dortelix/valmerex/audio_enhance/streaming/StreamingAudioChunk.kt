/*
 * Describes one piece of a streaming job's audio by its sample position and length; toMap flattens
 * it for callers and adds a fixed sampleRate of 16000 that is not a field.
 */
package com.dortelix.valmerex.audio_enhance.streaming

data class StreamingAudioChunk(
    val jobId: String,
    val index: Int,
    val path: String,
    val startSample: Long,
    val sampleCount: Int,
    val totalSamples: Long
) {
    fun toMap(): Map<String, Any?> =
        mapOf(
            "jobId" to jobId,
            "index" to index,
            "path" to path,
            "startSample" to startSample,
            "sampleCount" to sampleCount,
            "sampleRate" to 16000,
            "totalSamples" to totalSamples
        )
}
