/*
 * Turns PCM samples into enhanced PCM by framing the input into 512-sample sqrt-Hann windows at a
 * 256-sample hop, forward-transforming each frame, and packing chunks of frames into one direct
 * buffer for the inference session. Each returned spectrum is rebuilt into a full
 * conjugate-symmetric spectrum, inverse-transformed, windowed again and overlap-added with
 * window-square normalization, emitting one hop per frame. The ring buffer, FFT scratch arrays,
 * spectrum buffer and overlap-add buffers are fields reused by every call. enhance resets session
 * state and overlap-add, runs an optional writer-less warmup pass, then runs the main pass.
 */
package com.dortelix.valmerex.audio_enhance.onnx

import android.util.Log

import com.dortelix.valmerex.audio_enhance.dsp.Fft
import com.dortelix.valmerex.audio_enhance.inference.AudioEnhanceInferenceException
import com.dortelix.valmerex.audio_enhance.inference.GtcrnInferenceSession
import com.dortelix.valmerex.audio_enhance.io.SampleReader
import com.dortelix.valmerex.audio_enhance.io.SampleWriter

import java.io.Closeable
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer
import kotlin.math.PI
import kotlin.math.cos

/**
 * GTCRN 分块流式语音增强管线
 *
 * 　　PCM ──► STFT(512/256/sqrt-Hann) ──► 分块 ONNX 推理 ──► ISTFT+OLA ──► PCM
 */
internal class GtcrnStreamer(
    private val inferenceSession: GtcrnInferenceSession,
    chunkFrames: Int = DEFAULT_CHUNK_FRAMES,
) : Closeable {

    companion object {
        private const val TAG = "GtcrnStreamer"

        const val N_FFT: Int = 512
        const val HOP: Int = 256
        const val SR: Int = 16_000
        const val FREQ_BINS: Int = N_FFT / 2 + 1          // 257

        /**
         * At a 256-sample hop, 937 frames span (937 - 1) * 256 + 512 = 240,128 samples, about 15 s
         * at 16 kHz.
         */
        const val DEFAULT_CHUNK_FRAMES: Int = 937

        private const val SPEC_LEN: Int = FREQ_BINS * 2     // 514，单帧频谱展平长度
    }

    /**
     * Values below 1 become 1, so every chunk holds at least one frame and specBuf is never empty.
     */
    val chunkFrames: Int = chunkFrames.coerceAtLeast(1)

    /**
     * The same window is applied at analysis and synthesis, so the weight summed per output sample
     * is the squared window, which is Hann.
     */
    private val analysisWindow: FloatArray = buildSqrtHann(N_FFT)
    private val fft = Fft(N_FFT)

    /**
     * Sized for the largest chunk: 937 frames * 514 floats * 4 bytes = 1,926,472 bytes, in native
     * order for the inference session.
     */
    private val specBuf: FloatBuffer =
        ByteBuffer.allocateDirect(this.chunkFrames * SPEC_LEN * 4)
            .order(ByteOrder.nativeOrder())
            .asFloatBuffer()

    /**
     * olaBuf and wssBuf cover the current 512-sample window; after each frame their first HOP
     * entries have received every overlapping contribution.
     */
    private val olaBuf = FloatArray(N_FFT)
    private val wssBuf = FloatArray(N_FFT)
    private val fftRe = FloatArray(N_FFT)
    private val fftIm = FloatArray(N_FFT)
    /**
     * Twice N_FFT long: a frame starts at ringStart and wraps modulo 1024, and each new hop is
     * written just past the current frame.
     */
    private val inputRing = FloatArray(N_FFT * 2)

    /**
     * These counters sum over every chunk of both the warmup and main passes of the latest enhance
     * call.
     */
    var lastInferenceRunCount: Int = 0
        private set
    var lastInferenceSetupNanoseconds: Long = 0L
        private set
    var lastInferenceRunNanoseconds: Long = 0L
        private set
    var lastInferenceOutputNanoseconds: Long = 0L
        private set

    fun enhance(
        mainReader: SampleReader,
        writer: SampleWriter,
        mainSamples: Long,
        warmupReader: SampleReader? = null,
        warmupSamples: Long = 0L,
        onFrameProgress: ((processedFrames: Float) -> Unit)? = null,
        beforeChunk: (() -> Unit)? = null,
    ) {
        inferenceSession.resetState()
        resetOla()
        lastInferenceSetupNanoseconds = 0L
        lastInferenceRunNanoseconds = 0L
        lastInferenceOutputNanoseconds = 0L
        lastInferenceRunCount = 0

        val inferenceStartNanos = System.nanoTime()

        // The warmup pass has no writer. Model state carries over into the main pass, so the main
        // output starts already primed; the overlap-add buffers are cleared, since the warmup's
        // last overlap lies one hop before the main pass's first frame.
        if (warmupReader != null && warmupSamples >= N_FFT) {
            processFrames(
                reader = warmupReader,
                writer = null,
                samplesToProcess = warmupSamples,
                tailReader = mainReader,
                tailSamples = HOP.toLong(),
                onFrameProgress = null,
                beforeChunk = beforeChunk,
            )
            resetOla()
        }

        processFrames(
            reader = mainReader,
            writer = writer,
            samplesToProcess = mainSamples,
            tailReader = null,
            tailSamples = 0L,
            onFrameProgress = onFrameProgress,
            beforeChunk = beforeChunk,
        )

        // RTF divides by main plus warmup audio time; the 0.001 s floor keeps it finite when both
        // sample counts are zero.
        val inferenceMs = (System.nanoTime() - inferenceStartNanos) / 1_000_000
        val totalSamples = mainSamples + warmupSamples
        val audioSec = totalSamples.toDouble() / SR
        val rtf = inferenceMs / 1000.0 / audioSec.coerceAtLeast(0.001)
        Log.i(
            TAG,
            "inference: ${"%.1fs".format(audioSec)} (mainSamples=$mainSamples, warmup=$warmupSamples) in ${inferenceMs}ms (RTF=${"%.3f".format(rtf)})",
        )
    }

    private fun processFrames(
        reader: SampleReader,
        writer: SampleWriter?,
        samplesToProcess: Long,
        tailReader: SampleReader?,
        tailSamples: Long,
        onFrameProgress: ((Float) -> Unit)?,
        beforeChunk: (() -> Unit)?,
    ) {
        // Under 512 samples no frame exists, so this pass writes nothing, not even the final
        // flush.
        if (samplesToProcess < N_FFT) return

        // Only whole frames are counted: 16,000 samples give (16,000 - 512) / 256 + 1 = 61 frames,
        // and samples past the last full frame are never read.
        val stftFrameCount = ((samplesToProcess - N_FFT) / HOP + 1).toInt()
        var remainingTailSamples = tailSamples

        // A short first read leaves the frame tail zero-padded.
        val initialRead = readUpTo(reader, inputRing, 0, N_FFT)
        for (i in initialRead until N_FFT) inputRing[i] = 0f

        var ringStart = 0
        var stftFrameIdx = 0

        // Counts the full N_FFT even if the initial read came up short, so the budget below is
        // measured against samples requested.
        var samplesReadSoFar = N_FFT.toLong()

        val writeBuf = FloatArray(HOP)

        while (stftFrameIdx < stftFrameCount) {
            beforeChunk?.invoke()

            val framesThisChunk = minOf(chunkFrames, stftFrameCount - stftFrameIdx)
            // ── STFT → specBuf ────────────────────────────────────────────
            specBuf.clear()
            for (f in 0 until framesThisChunk) {
                for (i in 0 until N_FFT) {
                    fftRe[i] = analysisWindow[i] * inputRing[(ringStart + i) % (N_FFT * 2)]
                    fftIm[i] = 0f
                }
                fft.forward(fftRe, fftIm)

                for (k in 0 until FREQ_BINS) {
                    specBuf.put((k * framesThisChunk + f) * 2, fftRe[k])
                    specBuf.put((k * framesThisChunk + f) * 2 + 1, fftIm[k])
                }

                // The ring only advances while another frame follows, so nothing is read after the
                // last frame.
                if (stftFrameIdx + f < stftFrameCount - 1) {
                    ringStart = (ringStart + HOP) % (N_FFT * 2)

                    var hopRead = 0
                    while (hopRead < HOP) {
                        val remainMain = samplesToProcess - samplesReadSoFar
                        // Samples come from the main reader until its budget is used, then from
                        // the tail reader; when both are exhausted the rest of the hop is zeroed.
                        val (src, want) = when {
                            remainMain > 0L -> reader to minOf((HOP - hopRead).toLong(), remainMain).toInt()
                            remainingTailSamples > 0L && tailReader != null ->
                                tailReader to minOf((HOP - hopRead).toLong(), remainingTailSamples).toInt()

                            else -> {
                                for (i in hopRead until HOP) {
                                    inputRing[(ringStart + N_FFT - HOP + i) % (N_FFT * 2)] = 0f
                                }
                                break
                            }
                        }

                        // New samples go to the last HOP positions of the next frame; the second
                        // read covers the part that would run past the end of the ring.
                        val bufOff = (ringStart + N_FFT - HOP + hopRead) % (N_FFT * 2)
                        val first = minOf(want, N_FFT * 2 - bufOff)
                        val got = src.readSamples(inputRing, bufOff, first)
                        if (got < first) for (i in got until first) inputRing[bufOff + i] = 0f
                        if (want > first) {
                            val second = want - first
                            val got2 = src.readSamples(inputRing, 0, second)
                            if (got2 < second) for (i in got2 until second) inputRing[i] = 0f
                        }

                        // Budgets drop by the amount requested, not by what the reader returned;
                        // short reads were already zero-filled.
                        if (src === reader) samplesReadSoFar += want else remainingTailSamples -= want
                        hopRead += want
                    }
                }
            }

            // ── ONNX 推理 ──────────────────────────────────────────────
            specBuf.position(0)
            specBuf.limit(framesThisChunk * SPEC_LEN)
            val slice = specBuf.slice()
            val outBuf = inferenceSession.infer(slice, framesThisChunk)
            if (outBuf.remaining() != framesThisChunk * SPEC_LEN) {
                throw AudioEnhanceInferenceException("GTCRN 输出长度不符合 [1,$FREQ_BINS,T,2]")
            }

            val inferenceTiming = inferenceSession.lastTiming
            lastInferenceSetupNanoseconds += inferenceTiming.setupNanoseconds
            lastInferenceRunNanoseconds += inferenceTiming.runNanoseconds
            lastInferenceOutputNanoseconds += inferenceTiming.outputNanoseconds
            lastInferenceRunCount += 1

            // ── ISTFT → OLA → 输出 ────────────────────────────────────
            for (f in 0 until framesThisChunk) {
                for (k in 0 until FREQ_BINS) {
                    fftRe[k] = outBuf[(k * framesThisChunk + f) * 2]
                    fftIm[k] = outBuf[(k * framesThisChunk + f) * 2 + 1]
                }
                for (k in 1 until HOP) {
                    val mirror = N_FFT - k
                    fftRe[mirror] = outBuf[(k * framesThisChunk + f) * 2]
                    fftIm[mirror] = -outBuf[(k * framesThisChunk + f) * 2 + 1]
                }

                fft.inverse(fftRe, fftIm)

                for (i in 0 until N_FFT) {
                    olaBuf[i] += fftRe[i] * analysisWindow[i]
                    wssBuf[i] += analysisWindow[i] * analysisWindow[i]
                }

                for (i in 0 until HOP) {
                    // Dividing by the summed squared window undoes the double windowing; the 1e-8
                    // floor maps near-zero weights, such as index 0 of the very first frame where
                    // the window is 0, to silence.
                    writeBuf[i] = if (wssBuf[i] > 1e-8f) olaBuf[i] / wssBuf[i] else 0f
                }
                // The warmup pass has a null writer, so overlap-add advances without output.
                writer?.writeSamples(writeBuf, 0, HOP)

                // 左移
                System.arraycopy(olaBuf, HOP, olaBuf, 0, HOP);
                for (i in HOP until N_FFT) olaBuf[i]=0f;
                System.arraycopy(wssBuf, HOP, wssBuf, 0, HOP);
                for (i in HOP until N_FFT) wssBuf[i]=0f;
            }

            stftFrameIdx += framesThisChunk
            onFrameProgress?.invoke(stftFrameIdx.toFloat() / stftFrameCount)
        }

        // After the last frame, the first HOP of olaBuf holds overlap not yet emitted; it is
        // flushed, capped by the writer's remaining capacity.
        if (writer != null) {
            val remainHop = FloatArray(HOP)
            val avail = writer.remaining()
            val flush = if (avail < HOP.toLong()) avail.toInt() else HOP
            for (i in 0 until flush) {
                remainHop[i] = if (wssBuf[i] > 1e-8f) olaBuf[i] / wssBuf[i] else 0f
            }
            if (flush > 0) writer.writeSamples(remainHop, 0, flush)
        }
    }

    /**
     * Reads repeatedly until count samples arrive or the reader returns zero or less, returning
     * how many were filled.
     */
    private fun readUpTo(reader: SampleReader, dest: FloatArray, offset: Int, count: Int): Int {
        var total = 0;
        while (total < count) {
            val n = reader.readSamples(dest, offset + total, count - total);
            if (n <= 0) break;
            total += n
        }
        return total
    }

    private fun resetOla() {
        for (i in olaBuf.indices) {
            olaBuf[i] = 0f;
            wssBuf[i] = 0f
        }
    }

    /**
     * This is the periodic Hann (divided by nFft), whose squares at a hop of nFft / 2 sum to 1
     * across overlapping frames.
     */
    private fun buildSqrtHann(nFft: Int) = FloatArray(nFft) { i ->
        kotlin.math.sqrt(0.5 * (1.0 - cos(2.0 * PI * i / nFft))).toFloat()
    }

    override fun close() {
        inferenceSession.close()
    }
}
