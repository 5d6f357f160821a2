/*
 * Runs a streaming spectral model through ONNX Runtime, feeding one [1,257,T,2] spectrum batch
 * plus three recurrent cache tensors per call and keeping the returned caches for the next call.
 * The constructor loads the model, checks its input and output names, and allocates direct buffers
 * for the caches and for the output. Each infer call wraps the caller's buffer in a temporary
 * tensor, runs the model, copies the enhanced spectrum into the reused output buffer and writes
 * the new caches back into the cache buffers. resetState zeroes the caches, close releases native
 * resources, and all three methods are synchronized.
 */
package com.dortelix.valmerex.audio_enhance.inference

import ai.onnxruntime.OnnxTensor
import ai.onnxruntime.OrtEnvironment
import ai.onnxruntime.OrtSession
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer

/** GTCRN ONNX 推理会话，状态缓存在多次推理之间保留。 */
internal class OnnxGtcrnSession(
    modelBytes: ByteArray,
    private val environment: OrtEnvironment,
    threads: Int,
    disableSpinning: Boolean,
    maxFrames: Int,
) : GtcrnInferenceSession {
    private val session: OrtSession
    /**
     * Holds one buffer per STATE_SPECS entry, in the same order; infer overwrites their contents
     * and never replaces the buffers.
     */
    private val stateBuffers: List<FloatBuffer>
    /**
     * Each tensor is created over the buffer at the same index and reused for every run, so cache
     * values written into stateBuffers are what the next run reads.
     */
    private val stateTensors: List<OnnxTensor>
    private val outputBuffer: FloatBuffer
    private var closed = false
    override var lastTiming = GtcrnInferenceTiming()
        private set

    init {
        require(threads >= 1) { "推理线程数必须至少为一" }
        // The upper bound keeps frames × SPEC_FLOATS within Int: 4,177,983 × 514 = 2,147,483,262 ≤
        // 2,147,483,647.
        require(maxFrames in 1..4_177_983) { "GTCRN 批次帧数无效" }
        // Sized for the largest batch; for example, maxFrames 100 gives 51,400 floats.
        outputBuffer = directFloats(maxFrames * SPEC_FLOATS)
        val options = OrtSession.SessionOptions().apply {
            setIntraOpNumThreads(threads)
            setInterOpNumThreads(1)
            setOptimizationLevel(OrtSession.SessionOptions.OptLevel.ALL_OPT)
            setMemoryPatternOptimization(true)
            setCPUArenaAllocator(true)
            if (disableSpinning) {
                // With spinning off, idle ORT worker threads block instead of busy-waiting.
                addConfigEntry("session.intra_op.allow_spinning", "0")
                addConfigEntry("session.inter_op.allow_spinning", "0")
            }
        }
        session = try {
            environment.createSession(modelBytes, options)
        } catch (source: Throwable) {
            throw AudioEnhanceModelLoadException(
                source.message ?: "GTCRN ONNX 模型加载失败",
                source,
            )
        } finally {
            options.close()
        }
        // The names are compared as sets, so order is ignored. On a mismatch the session is closed
        // before throwing so it does not stay open.
        if (session.inputNames != INPUT_NAMES || session.outputNames != OUTPUT_NAMES) {
            session.close()
            throw AudioEnhanceModelLoadException("GTCRN ONNX 输入输出名称不匹配")
        }
        val createdTensors = mutableListOf<OnnxTensor>()
        try {
            // Each buffer holds the product of its shape: conv_cache is 2·1·16·16·33 = 16,896
            // floats, tra_cache is 96, and inter_cache is 1,056.
            stateBuffers = STATE_SPECS.map { (_, shape) ->
                directFloats(shape.fold(1L, Long::times).toInt())
            }
            stateTensors = STATE_SPECS.mapIndexed { index, (_, shape) ->
                OnnxTensor.createTensor(environment, stateBuffers[index], shape)
                    .also(createdTensors::add)
            }
        } catch (source: Throwable) {
            // Closes only the tensors created before the failure, then the session.
            createdTensors.forEach { tensor -> runCatching { tensor.close() } }
            session.close()
            throw AudioEnhanceModelLoadException(
                source.message ?: "GTCRN ONNX 状态张量创建失败",
                source,
            )
        }
    }

    @Synchronized
    override fun resetState() {
        checkOpen()
        // Absolute puts zero the contents without moving positions, so the shared tensors see an
        // all-zero state on the next run.
        stateBuffers.forEach { buffer ->
            repeat(buffer.capacity()) { index -> buffer.put(index, 0f) }
        }
    }

    // 输入张量直接引用调用方的 direct 缓冲；返回的输出缓冲在每次调用间复用。
    @Synchronized
    override fun infer(mix: FloatBuffer, frames: Int): FloatBuffer {
        checkOpen()
        // The returned float count is also the exact length required for the "enh" output.
        val inputRemaining = checkedInput(mix, frames, outputBuffer.capacity())
        val copyStart = System.nanoTime()
        val input = try {
            // slice() starts at mix's current position, so the tensor covers only the remaining
            // floats and mix's position is left unchanged.
            OnnxTensor.createTensor(
                environment,
                mix.slice(),
                longArrayOf(1, 257, frames.toLong(), 2),
            )
        } catch (source: Throwable) {
            throw AudioEnhanceInferenceException(
                source.message ?: "ORT 输入张量创建失败",
                source,
            )
        }
        val runStart = System.nanoTime()
        try {
            val inputs = mapOf(
                "mix" to input,
                "conv_cache" to stateTensors[0],
                "tra_cache" to stateTensors[1],
                "inter_cache" to stateTensors[2],
            )
            session.run(inputs).use { result ->
                val runEnd = System.nanoTime()
                // The enhanced data is copied because the result, and its buffers, are closed when
                // use exits.
                val enhanced = result.outputFloats("enh", inputRemaining)
                outputBuffer.clear()
                outputBuffer.put(enhanced)
                // flip sets the limit to the floats written, so the returned buffer exposes
                // exactly frames × 514 values.
                outputBuffer.flip()
                // Index i of STATE_OUTPUT_NAMES matches index i of STATE_SPECS, so each "_out"
                // cache becomes the next call's input. rewind resets the position so reading
                // starts at 0.
                STATE_OUTPUT_NAMES.forEachIndexed { index, name ->
                    val output = result.outputFloats(name, stateBuffers[index].capacity())
                    stateBuffers[index].clear()
                    stateBuffers[index].put(output)
                    stateBuffers[index].rewind()
                }
                val copyEnd = System.nanoTime()
                // The three values are input tensor creation, the model run, and the output
                // copies.
                lastTiming = GtcrnInferenceTiming(
                    runStart - copyStart,
                    runEnd - runStart,
                    copyEnd - runEnd,
                )
            }
        } catch (source: AudioEnhanceInferenceException) {
            throw source
        } catch (source: Throwable) {
            throw AudioEnhanceInferenceException(
                source.message ?: "GTCRN ONNX 推理失败",
                source,
            )
        } finally {
            input.close()
        }
        return outputBuffer
    }

    @Synchronized
    override fun close() {
        // A repeated close does nothing. After close, every other method fails in checkOpen.
        if (closed) return
        closed = true
        stateTensors.forEach { tensor -> runCatching { tensor.close() } }
        runCatching { session.close() }
    }

    private fun OrtSession.Result.outputFloats(name: String, expected: Int): FloatBuffer {
        val tensor = get(name).orElse(null) as? OnnxTensor
            ?: throw AudioEnhanceInferenceException("ORT 缺少输出 $name")
        val buffer = tensor.floatBuffer
        // An output whose remaining length differs from the model's expected shape is rejected
        // before it is copied.
        if (buffer.remaining() != expected) {
            throw AudioEnhanceInferenceException("ORT 输出 $name 长度不符合 GTCRN 契约")
        }
        return buffer
    }

    private fun checkedInput(mix: FloatBuffer, frames: Int, capacity: Int): Int {
        if (!mix.isDirect || frames !in 1..4_177_983) {
            throw AudioEnhanceInferenceException("ORT 输入必须是有效 direct 频谱缓冲")
        }
        val expected = frames * SPEC_FLOATS
        // For example, 10 frames need exactly 5,140 remaining floats, and the batch must also fit
        // in outputBuffer.
        if (mix.remaining() != expected || expected > capacity) {
            throw AudioEnhanceInferenceException("ORT 输入长度不符合 [1,257,T,2]")
        }
        return expected
    }

    private fun checkOpen() {
        if (closed) throw AudioEnhanceInferenceException("ORT 会话已关闭")
    }

    private fun directFloats(count: Int): FloatBuffer =
        ByteBuffer.allocateDirect(count * Float.SIZE_BYTES)
            .order(ByteOrder.nativeOrder())
            .asFloatBuffer()

    companion object {
        // 每帧 257 个频点 × 实部/虚部
        private const val SPEC_FLOATS = 514
        private val INPUT_NAMES = setOf(
            "mix",
            "conv_cache",
            "tra_cache",
            "inter_cache",
        )
        private val OUTPUT_NAMES = setOf(
            "enh",
            "conv_cache_out",
            "tra_cache_out",
            "inter_cache_out",
        )
        private val STATE_SPECS = listOf(
            "conv_cache" to longArrayOf(2, 1, 16, 16, 33),
            "tra_cache" to longArrayOf(2, 3, 1, 1, 16),
            "inter_cache" to longArrayOf(2, 1, 33, 16),
        )
        private val STATE_OUTPUT_NAMES = listOf(
            "conv_cache_out",
            "tra_cache_out",
            "inter_cache_out",
        )
    }
}
