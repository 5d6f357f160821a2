/*
 * Holds the tuning settings for an audio enhancement chain (high-shelf EQ, compressor, WebRTC AGC
 * and model inference), each with a default. `fromMap` builds a config from a loosely typed map
 * whose snake_case keys match the names in `validate`'s messages. It does no range checking, so
 * callers must call `validate` afterwards to reject values outside the allowed ranges.
 */
package com.dortelix.valmerex.audio_enhance

data class AudioEnhanceConfig(
    val shelfFreqHz: Float = 3000f,
    val shelfGainDb: Float = 4f,
    val compressorThresholdDb: Float = -30f,
    val compressorRatio: Float = 3f,
    val webRtcAgcEnabled: Boolean = true,
    val webRtcAgcTargetLevelDbfs: Int = 3,
    val webRtcAgcCompressionGainDb: Int = 9,
    val webRtcAgcLimiterEnabled: Boolean = true,
    val modelFilename: String = "gtcrn_chunked.onnx",
    val modelPath: String? = null,
    val gtcrnChunkSeconds: Int = 15,
    /** Inference engine: "onnx" or "mnn". */
    val inferenceEngine: String = "onnx",
    val maxActiveWorkers: Int? = null,
    val inferenceThreads: Int? = null,
    val thermalPauseEnabled: Boolean = false,
) {
    /**
     * Checks run in order, and the first failing `require` throws IllegalArgumentException with
     * that field's message. All ranges include both ends, and a NaN float fails its range check.
     */
    fun validate() {
        require(shelfFreqHz in 0f..8000f) { "shelf_freq_hz out of [0,8000]: $shelfFreqHz" }
        require(shelfGainDb in -24f..24f) { "shelf_gain_db out of [-24,24]: $shelfGainDb" }
        require(compressorThresholdDb in -60f..0f) {
            "compressor_threshold_db out of [-60,0]: $compressorThresholdDb"
        }
        require(compressorRatio in 1f..32f) { "compressor_ratio out of [1,32]: $compressorRatio" }
        require(webRtcAgcTargetLevelDbfs in 0..31) {
            "webrtc_agc_target_level_dbfs out of [0,31]: $webRtcAgcTargetLevelDbfs"
        }
        require(webRtcAgcCompressionGainDb in 0..90) {
            "webrtc_agc_compression_gain_db out of [0,90]: $webRtcAgcCompressionGainDb"
        }
        require(modelFilename.isNotEmpty()) { "model_filename must not be empty" }
        // Null means no path was given. A blank non-null path is rejected, though `fromMap`
        // already turns blank input into null, so only direct construction reaches this check.
        if (modelPath != null) {
            require(modelPath.isNotBlank()) { "model_path must not be empty when provided" }
        }
        require(gtcrnChunkSeconds in 1..60) {
            "gtcrn_chunk_seconds out of [1,60]: $gtcrnChunkSeconds"
        }
        // The match is exact and case-sensitive, so "ONNX" is rejected.
        require(inferenceEngine == "onnx" || inferenceEngine == "mnn") {
            "inference_engine must be onnx or mnn: $inferenceEngine"
        }
        // Null skips the check for these two optional limits.
        maxActiveWorkers?.let { require(it in 1..5) { "max_active_workers out of [1,5]: $it" } }
        inferenceThreads?.let { require(it in 1..8) { "inference_threads out of [1,8]: $it" } }
    }

    companion object {
        fun fromMap(m: Map<String, Any?>): AudioEnhanceConfig {
            // Any Number is accepted and converted, so a Double 2.5 becomes 2.5f. A String such as
            // "3000" is not a Number, so the default is used silently.
            fun f(key: String, def: Float) = (m[key] as? Number)?.toFloat() ?: def
            // `toInt` truncates, so 2.9 becomes 2. Out-of-range numbers pass through here and fail
            // only in `validate`.
            fun i(key: String, def: Int) = (m[key] as? Number)?.toInt() ?: def
            fun b(key: String, def: Boolean) = (m[key] as? Boolean) ?: def
            fun s(key: String, def: String) = (m[key] as? String) ?: def
            // " /m.onnx " becomes "/m.onnx", while "   " becomes null.
            fun sOpt(key: String) = (m[key] as? String)?.trim()?.takeIf { it.isNotEmpty() }
            fun iOpt(key: String) = (m[key] as? Number)?.toInt()
            return AudioEnhanceConfig(
                shelfFreqHz = f("shelf_freq_hz", 3000f),
                shelfGainDb = f("shelf_gain_db", 4f),
                compressorThresholdDb = f("compressor_threshold_db", -30f),
                compressorRatio = f("compressor_ratio", 3f),
                webRtcAgcEnabled = b("webrtc_agc_enabled", true),
                webRtcAgcTargetLevelDbfs = i("webrtc_agc_target_level_dbfs", 3),
                webRtcAgcCompressionGainDb = i("webrtc_agc_compression_gain_db", 9),
                webRtcAgcLimiterEnabled = b("webrtc_agc_limiter_enabled", true),
                modelFilename = s("model_filename", "gtcrn_chunked.onnx"),
                modelPath = sOpt("model_path"),
                gtcrnChunkSeconds = i("gtcrn_chunk_seconds", 15),
                inferenceEngine = s("inference_engine", "onnx"),
                maxActiveWorkers = iOpt("max_active_workers"),
                inferenceThreads = iOpt("inference_threads"),
                thermalPauseEnabled = b("thermal_pause_enabled", false),
            )
        }
    }
}
