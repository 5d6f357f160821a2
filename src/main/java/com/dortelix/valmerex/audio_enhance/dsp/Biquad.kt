/*
 * Runs a two-pole, two-zero recursive filter in place over float buffers. The last two inputs and
 * outputs are kept in fields, so a signal split into chunks filters the same as one whole buffer.
 * Coefficients are fixed at construction, and reset clears the history before a new signal.
 */
package com.dortelix.valmerex.audio_enhance.dsp

/**
 * 二阶直接 I 型 biquad — 用于 HPF / high-shelf 等基础滤波段.
 *
 * 状态变量跨调用保留,
 * 这样 chunked streaming 也能天然工作.
 *
 * 公式:
 *   y[n] = b0·x[n] + b1·x[n-1] + b2·x[n-2] − a1·y[n-1] − a2·y[n-2]
 *   a0 已归一化为 1.
 */
class Biquad(
    val b0: Float,
    val b1: Float,
    val b2: Float,
    val a1: Float,
    val a2: Float,
) {
    private var x1 = 0f
    private var x2 = 0f
    private var y1 = 0f
    private var y2 = 0f

    /** In-place to one full buffer. */
    fun filterInPlace(buf: FloatArray) {
        filterInPlace(buf, 0, buf.size)
    }

    /**
     * In-place range. State continues correctly across consecutive calls, so
     * chunked streaming is just `for chunk in chunks: filterInPlace(chunk)`.
     *
     * [offset]..[offset+count) is mutated, the rest of [buf] untouched.
     */
    fun filterInPlace(buf: FloatArray, offset: Int, count: Int) {
        require(offset >= 0 && count >= 0 && offset + count <= buf.size) {
            "offset=$offset count=$count buf.size=${buf.size}"
        }
        // History and coefficients are copied into locals for the loop and written back once after
        // it. A failed require therefore leaves the state unchanged.
        var x1 = this.x1
        var x2 = this.x2
        var y1 = this.y1
        var y2 = this.y2
        val b0 = this.b0
        val b1 = this.b1
        val b2 = this.b2
        val a1 = this.a1
        val a2 = this.a2
        var i = offset
        val end = offset + count
        while (i < end) {
            val x0 = buf[i]
            val y0 = b0 * x0 + b1 * x1 + b2 * x2 - a1 * y1 - a2 * y2
            buf[i] = y0
            // Shifts the delay line, dropping the oldest value, so after the loop x1 and y1 hold
            // the last sample of this range.
            x2 = x1; x1 = x0
            y2 = y1; y1 = y0
            i++
        }
        this.x1 = x1; this.x2 = x2
        this.y1 = y1; this.y2 = y2
    }

    /** Reset state to zero. */
    fun reset() {
        x1 = 0f; x2 = 0f; y1 = 0f; y2 = 0f
    }
}
