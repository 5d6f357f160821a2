package com.dortelix.valmerex.audio_enhance.inference

/** 模型输入、输出或运行阶段的确定性失败。 */
class AudioEnhanceInferenceException @JvmOverloads constructor(message: String, cause: Throwable? = null) :
    RuntimeException(message, cause)
