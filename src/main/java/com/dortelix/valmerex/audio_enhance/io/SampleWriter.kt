package com.dortelix.valmerex.audio_enhance.io

import java.io.Closeable

/**
 * Sequential float PCM sink covering a fixed sample range of the output.
 *
 * The writer maintains a cursor and advances it as samples are written.
 */
interface SampleWriter : Closeable {
    /** Samples remaining for this writer (relative to current cursor). */
    fun remaining(): Long

    /** Writes [count] samples from src[srcOffset..) at the current cursor. Advances cursor. */
    fun writeSamples(src: FloatArray, srcOffset: Int, count: Int)
}
