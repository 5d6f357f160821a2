package com.dortelix.valmerex.audio_enhance.io

import java.io.Closeable

/**
 * Sequential float PCM source covering a fixed [startSample, endSample) range of the audio.
 */
interface SampleReader : Closeable {
    /** Samples remaining to read (relative to current cursor). Returns endSample - cursor. */
    fun remaining(): Long

    /** Reads up to [count] samples into dest[destOffset..). Returns actual samples read (0 = EOF). */
    fun readSamples(dest: FloatArray, destOffset: Int, count: Int): Int
}
