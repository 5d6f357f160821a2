package com.dortelix.valmerex.audio_enhance.dsp

import kotlin.math.log10
import kotlin.math.pow

/**
 * Lookup tables that let Compressor.applyInPlace skip per-sample log and pow calls. Each holds
 * 4098 entries, so an index up to 4096 can still be interpolated with its right neighbour.
 */
internal object LogLut {
    private const val SIZE = 4098

    /** Index i stands for |x| = i / 1024; the value is 20·log10(|x| + 1e-12). */
    val absToDb = FloatArray(SIZE) { i -> (20.0 * log10(i / 1024.0 + 1e-12)).toFloat() }

    /** Index j stands for −48 + j / 56.88889 dB; the value is the linear gain 10^(dB/20). */
    val dbToLin = FloatArray(SIZE) { j -> 10.0.pow((-48.0 + j / 56.88889) / 20.0).toFloat() }
}
