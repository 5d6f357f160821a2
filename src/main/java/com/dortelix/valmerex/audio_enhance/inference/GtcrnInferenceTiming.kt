package com.dortelix.valmerex.audio_enhance.inference

/** 单次会话调用在 setup、run 和输出提升三个阶段的纳秒耗时。 */
internal data class GtcrnInferenceTiming(
    val setupNanoseconds: Long = 0L,
    val runNanoseconds: Long = 0L,
    val outputNanoseconds: Long = 0L
)
