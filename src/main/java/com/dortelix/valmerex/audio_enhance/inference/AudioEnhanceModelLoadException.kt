package com.dortelix.valmerex.audio_enhance.inference

/** 模型读取或会话构建的确定性失败。 */
class AudioEnhanceModelLoadException @JvmOverloads constructor(message: String, cause: Throwable? = null) :
    RuntimeException(message, cause)
