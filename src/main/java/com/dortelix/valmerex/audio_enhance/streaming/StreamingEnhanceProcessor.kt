/*
 * Enhances a whole PCM16 WAV file with a GTCRN model. It checks the input and pads its length,
 * then splits it into segments with StreamingSegmentPlanner. Each segment gets its own inference
 * session, a GtcrnStreamer, and a high-shelf plus compressor DSP chain. A single segment writes
 * straight into the final StreamingDspWriter. With several segments, OrderedSegmentScheduler runs
 * them on worker threads: segment 0 writes directly, the rest write into a preallocated
 * intermediate WAV, and the completion callback replays them into the writer, crossfading each
 * with the tail left by the previous call. The StreamingDspWriter feeds a StreamingWavPublisher,
 * and any failure cancels the job and rethrows.
 */
package com.dortelix.valmerex.audio_enhance.streaming

import ai.onnxruntime.OrtEnvironment
import android.content.Context
import android.os.Process
import android.util.Log
import com.dortelix.valmerex.audio_enhance.AudioEnhanceConfig
import com.dortelix.valmerex.audio_enhance.dsp.Compressor
import com.dortelix.valmerex.audio_enhance.dsp.FusedDSPWriter
import com.dortelix.valmerex.audio_enhance.dsp.HighShelfBiquad
import com.dortelix.valmerex.audio_enhance.inference.AudioEnhanceModelLoadException
import com.dortelix.valmerex.audio_enhance.inference.GtcrnInferenceSession
import com.dortelix.valmerex.audio_enhance.inference.MnnGtcrnSession
import com.dortelix.valmerex.audio_enhance.inference.OnnxGtcrnSession
import com.dortelix.valmerex.audio_enhance.io.SampleWriter
import com.dortelix.valmerex.audio_enhance.io.TailSplitWriter
import com.dortelix.valmerex.audio_enhance.io.WavFileInfo
import com.dortelix.valmerex.audio_enhance.io.WavRandomReader
import com.dortelix.valmerex.audio_enhance.io.WavRandomWriter
import com.dortelix.valmerex.audio_enhance.io.WavStreamProbe
import com.dortelix.valmerex.audio_enhance.onnx.GtcrnStreamer
import java.io.File
import java.io.IOException
import java.util.concurrent.ThreadFactory

/**
 * 16 kHz 单声道 PCM16 WAV 的流式 GTCRN 增强链路。
 *
 * 输入按分段并行推理，每个分段持有独立的 ORT/MNN session，结果再按顺序拼接写出。
 */
class StreamingEnhanceProcessor(private val context: Context) {

	/**
	 * Returns true when enhancement finishes and throws otherwise. Validation and model loading
	 * happen before the publisher opens, so a bad input or model leaves no output behind.
	 */
	@Throws(IOException::class)
	fun enhance(
		job: StreamingEnhanceJob,
		inputPath: String,
		outputPath: String,
		chunkDirectory: String?,
		config: AudioEnhanceConfig,
		onProgress: (Double) -> Unit,
		onChunk: (StreamingAudioChunk) -> Unit,
	): Boolean {
		job.checkActive()
		config.validate()
		val input = File(inputPath)
		val output = File(outputPath)
		// The input must be an existing file and must not resolve to the same canonical file as
		// the output, so the output can never overwrite the input.
		require(input.isFile && input.canonicalFile != output.canonicalFile) { "无效的增强输入输出路径" }
		val inputInfo = WavStreamProbe.probe(input)
		require(inputInfo.sampleRate == GtcrnStreamer.SR) { "流式增强只接受 16 kHz 单声道 PCM16 WAV" }
		// The header-declared data region must fit inside the actual file length, or later random
		// reads would run past the end of the file.
		require(inputInfo.dataOffsetBytes + inputInfo.dataSizeBytes <= input.length()) { "输入 WAV 数据被截断" }
		require(inputInfo.dataSizeBytes % 2L == 0L) { "PCM16 WAV 数据字节数必须为偶数" }
		val inputSamples = inputInfo.totalSamples
		require(inputSamples > 0L) { "流式增强输入不能为空" }
		// 向上对齐到 256 样本，且不少于 512 样本
		val paddedSamples = maxOf(
			512L,
			((inputSamples + 255L) / 256L) * 256L,
		)
		// Padding rounds up to a multiple of 256 with a floor of 512. For example, 1000 samples
		// pad to 1024, and 100 samples pad to 512.
		val segments = StreamingSegmentPlanner.plan(inputSamples, paddedSamples)
		val progressReporter = StreamingSegmentProgressReporter(inputSamples)
		val chunkFrames = StreamingSegmentPlanner.modelChunkFrames(config.gtcrnChunkSeconds)
		// The job is waited on both before and after the model bytes are read, so that reading
		// gives no way around the job's runnable state.
		job.waitUntilRunnable()
		val modelBytes = loadModel(config)
		job.waitUntilRunnable()
		val startedNs = System.nanoTime()
		Log.i(
			TAG,
			"并行流式增强开始: job=${job.id} segments=${segments.size} audioMs=${inputSamples * 1000L / GtcrnStreamer.SR} engine=${config.inferenceEngine} maxActiveWorkers=${config.maxActiveWorkers ?: "legacy"} inferenceThreads=${config.inferenceThreads ?: "legacy"}",
		)
		val chunkRoot = chunkDirectory?.let(::File)
		// If the publisher cannot be built, the job is cancelled before the error propagates, the
		// same as for failures during processing.
		val progressOutput = runCatching { StreamingWavPublisher(job, output, chunkRoot, inputSamples, onChunk) }
			.getOrElse { error ->
				job.cancel()
				throw error
			}
		runCatching {
			progressOutput.use { onlineOutput ->
				val finalWriter = StreamingDspWriter(paddedSamples, inputSamples, config, job::waitUntilRunnable, onlineOutput::write)
				finalWriter.use { writer ->
					enhanceSegments(
						job = job,
						input = input,
						inputInfo = inputInfo,
						output = output,
						model = modelBytes,
						config = config,
						segments = segments,
						paddedSamples = paddedSamples,
						totalSamples = inputSamples,
						chunkFrames = chunkFrames,
						writer = writer,
						progressReporter = progressReporter,
						onProgress = onProgress,
					)
					// The DSP writer is finished before the publisher, so its last samples reach
					// the publisher before the publisher finalizes. Both use blocks then close in
					// reverse order.
					writer.finish()
					onlineOutput.finish()
				}
			}
		}.getOrElse { error ->
			job.cancel()
			throw error
		}
		// rtf is processing time over audio duration. For example, 8000 ms spent on 16000 ms of
		// audio logs 0.5000.
		val elapsedMs = (System.nanoTime() - startedNs) / 1_000_000L
		val audioMs = inputSamples * 1000.0 / GtcrnStreamer.SR
		Log.i(TAG, "并行流式增强完成: job=${job.id} segments=${segments.size} elapsedMs=$elapsedMs rtf=${"%.4f".format(elapsedMs / audioMs)}")
		return true
	}

	@Throws(IOException::class)
	private fun enhanceSegments(
		job: StreamingEnhanceJob,
		input: File,
		inputInfo: WavFileInfo,
		output: File,
		model: ByteArray,
		config: AudioEnhanceConfig,
		segments: List<StreamingSegment>,
		paddedSamples: Long,
		totalSamples: Long,
		chunkFrames: Int,
		writer: StreamingDspWriter,
		progressReporter: StreamingSegmentProgressReporter,
		onProgress: (Double) -> Unit,
	) {
		// When the thread count is not configured, a lone segment gets 2 inference threads and
		// each parallel segment gets 1.
		val inferenceThreads = config.inferenceThreads
			?: if (segments.size == 1) 2 else 1
		// A single segment needs no intermediate file or scheduler and writes straight into the
		// final writer.
		if (segments.size == 1) {
			runSegment(
				job,
				input,
				inputInfo,
				model,
				config,
				segments.single(),
				totalSamples,
				inferenceThreads,
				chunkFrames,
				writer,
				progressReporter,
				onProgress,
			)
			return
		}
		val tempDir = File(output.parentFile ?: context.cacheDir, "plugin_tmp").apply { mkdirs() }
		// The job id hash and a nanoTime stamp make the temp name distinct between runs that share
		// the directory.
		val intermediate = File(tempDir, "_streaming_gtcrn_${job.id.hashCode()}_${System.nanoTime()}.wav")
		// The intermediate file is sized to the full padded length up front, so each worker can
		// write its own sample range at a fixed offset without coordination.
		WavRandomWriter.createAndPreallocate(intermediate, paddedSamples)
		val intermediateInfo = WavStreamProbe.probe(intermediate)
		// Without a configured limit, every segment may run at once.
		val maxActiveWorkers = config.maxActiveWorkers ?: segments.size
		var collectedTail = FloatArray(0)
		val phaseStartedNs = System.nanoTime()
		var waitNs = 0L
		var appendNs = 0L
		Log.i(
			TAG,
			"分段调度配置: job=${job.id} segments=${segments.size} maxActiveWorkers=$maxActiveWorkers inferenceThreads=$inferenceThreads",
		)
		try {
			val segmentSchedulerThreadFactory = ThreadFactory { task ->
				Thread(task, "audio_enhance-streaming-seg").apply {
					// Daemon threads cannot keep the process alive if scheduling is abandoned.
					isDaemon = true
				}
			}
			OrderedSegmentScheduler.run(
				segments,
				maxActiveWorkers,
				job::cancel,
				segmentSchedulerThreadFactory,
				{ segment ->
					// 首段直接写入最终输出，其余分段先写入中间文件再按顺序拼接
					if (segment.index == 0) {
						runSegment(
							job,
							input,
							inputInfo,
							model,
							config,
							segment,
							totalSamples,
							inferenceThreads,
							chunkFrames,
							writer,
							progressReporter,
							onProgress,
						)
					} else {
						// Later segments drop to background priority only when several workers
						// run, which leaves segment 0, the one feeding live output, at normal
						// priority.
						if (maxActiveWorkers > 1) {
							Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND)
						}
						WavRandomWriter(intermediate, segment.startSample, segment.endSample, intermediateInfo.dataOffsetBytes).use { targetWriter ->
							runSegment(
								job,
								input,
								inputInfo,
								model,
								config,
								segment,
								totalSamples,
								inferenceThreads,
								chunkFrames,
								targetWriter,
								progressReporter,
								onProgress,
							)
						}
					}
				},
				{ segment, result, segmentWaitNs ->
					if (segment.index == 0) {
						// Segment 0 already went through the writer, so only its tail is kept for
						// crossfading into segment 1.
						collectedTail = result.tail
					} else {
						val appendStartedNs = System.nanoTime()
						// This relies on the completion callback running in segment order, because
						// collectedTail must hold the tail of the segment just before this one.
						appendOrderedSegment(job, intermediate, intermediateInfo, segment, collectedTail, writer)
						val segmentAppendNs = System.nanoTime() - appendStartedNs
						waitNs += segmentWaitNs
						appendNs += segmentAppendNs
						Log.i(
							TAG,
							"顺序拼接完成: job=${job.id} segment=${segment.index} waitMs=${segmentWaitNs / 1_000_000L} appendMs=${segmentAppendNs / 1_000_000L}",
						)
						collectedTail = result.tail
					}
				},
			)
			Log.i(
				TAG,
				"分段调度完成: job=${job.id} maxActiveWorkers=$maxActiveWorkers inferenceThreads=$inferenceThreads waitMs=${waitNs / 1_000_000L} orderedAppendMs=${appendNs / 1_000_000L} phaseMs=${(System.nanoTime() - phaseStartedNs) / 1_000_000L}",
			)
		} finally {
			// A failed delete is only logged, so it cannot replace an exception already leaving
			// the try block.
			if (!intermediate.delete() && intermediate.exists()) {
				Log.w(TAG, "未能删除流式中间文件: ${intermediate.path}")
			}
		}
	}

	private fun runSegment(
		job: StreamingEnhanceJob,
		input: File,
		inputInfo: WavFileInfo,
		model: ByteArray,
		config: AudioEnhanceConfig,
		segment: StreamingSegment,
		totalSamples: Long,
		intraOpThreads: Int,
		chunkFrames: Int,
		downstream: SampleWriter,
		progressReporter: StreamingSegmentProgressReporter,
		onProgress: (Double) -> Unit,
	): SegmentResult {
		job.waitUntilRunnable()
		val startedNs = System.nanoTime()
		// Segments after the first are primed with up to WARMUP_SAMPLES of preceding audio, capped
		// at startSample so the read never starts before sample 0.
		val preContext = if (segment.index == 0) 0L else minOf(StreamingSegmentPlanner.WARMUP_SAMPLES, segment.startSample)
		val tail = FloatArray(segment.tailSamples)
		// Extra samples past the segment end feed the tail, plus 256 more, capped by the remaining
		// input. For example, with tailSamples 1024, endSample 10000 and total 10500, this gives
		// min(1280, 500) = 500.
		val rightExtra = if (tail.isEmpty()) 0L else minOf((segment.tailSamples + 256).toLong(), totalSamples - segment.endSample)
		val inputEnd = segment.endSample + rightExtra
		val inputRange = minOf(totalSamples, inputEnd) - segment.startSample
		val preReader = if (preContext > 0L) WavRandomReader(input, inputInfo, segment.startSample - preContext, segment.startSample) else null
		val inputReader = WavRandomReader(input, inputInfo, segment.startSample, minOf(totalSamples, inputEnd))
		try {
			// The padded reader supplies sampleCount + rightExtra samples even when fewer real
			// input samples remain.
			val padded = StreamingPaddedReader(inputReader, inputRange, segment.sampleCount + rightExtra)
			// TailSplitWriter sends the first sampleCount samples downstream and diverts the rest
			// into tail, which becomes the crossfade source for the next segment.
			val sink: SampleWriter = if (tail.isEmpty()) downstream else TailSplitWriter(downstream, segment.sampleCount, tail)
			val session = createInferenceSession(config, model, intraOpThreads, chunkFrames)
			GtcrnStreamer(session, chunkFrames).use { streamer ->
				val highShelf = if (kotlin.math.abs(config.shelfGainDb) > 0.01f) {
					HighShelfBiquad(config.shelfFreqHz, config.shelfGainDb, GtcrnStreamer.SR.toFloat())
				} else {
					null
				}
				val segmentOutput = FusedDSPWriter(
					sink,
					highShelf,
					Compressor.streaming(
						config.compressorThresholdDb,
						config.compressorRatio,
						GtcrnStreamer.SR,
					),
					null,
				)
				// Progress goes to onProgress only when the reporter returns a non-null combined
				// value.
				streamer.enhance(
					padded,
					segmentOutput,
					segment.sampleCount + rightExtra,
					preReader,
					preContext,
					{ progress ->
						progressReporter.update(segment, progress)?.let(onProgress)
					},
					job::waitUntilRunnable,
				)
				Log.i(
					TAG,
					"模型批次耗时: job=${job.id} segment=${segment.index} engine=${config.inferenceEngine} calls=${streamer.lastInferenceRunCount} setupMs=${streamer.lastInferenceSetupNanoseconds / 1_000_000L} runMs=${streamer.lastInferenceRunNanoseconds / 1_000_000L} outputMs=${streamer.lastInferenceOutputNanoseconds / 1_000_000L}",
				)
			}
		} finally {
			// Close failures are swallowed so they cannot mask an exception from enhancement.
			preReader?.let { runCatching { it.close() } }
			runCatching { inputReader.close() }
		}
		val elapsedMs = (System.nanoTime() - startedNs) / 1_000_000L
		Log.i(
			TAG,
			"分段增强完成: job=${job.id} segment=${segment.index} range=[${segment.startSample},${segment.endSample}) elapsedMs=$elapsedMs",
		)
		return SegmentResult(tail)
	}

	/**
	 * Copies one segment from the intermediate file into the writer. Its first previousTail.size
	 * samples are linearly blended with the previous segment's tail, and overlapIndex carries the
	 * blend position across read buffers.
	 */
	private fun appendOrderedSegment(
		job: StreamingEnhanceJob,
		intermediate: File,
		info: WavFileInfo,
		segment: StreamingSegment,
		previousTail: FloatArray,
		writer: StreamingDspWriter,
	) {
		WavRandomReader(intermediate, info, segment.startSample, segment.endSample).use { reader ->
			val buffer = FloatArray(READ_BUFFER_SAMPLES)
			var overlapIndex = 0
			while (reader.remaining() > 0L) {
				job.waitUntilRunnable()
				val frames = reader.readSamples(buffer, 0, minOf(buffer.size.toLong(), reader.remaining()).toInt())
				// A read returning no samples while samples remain means the intermediate file is
				// short, which is treated as fatal.
				if (frames <= 0) {
					throw IllegalStateException("并行增强中间文件提前结束")
				}
				// 与上一段的尾部做线性交叉淡化
				val overlapLimit = minOf(frames, previousTail.size - overlapIndex)
				for (index in 0 until overlapLimit) {
					// The half-sample offset keeps weights strictly between 0 and 1. For example,
					// with a 4-sample tail the new segment's weight runs 0.125, 0.375, 0.625,
					// 0.875.
					val value = (overlapIndex + index + 0.5f) / previousTail.size
					buffer[index] = previousTail[overlapIndex + index] * (1.0f - value) + buffer[index] * value
				}
				overlapIndex += overlapLimit
				writer.writeSamples(buffer, 0, frames)
			}
		}
	}

	/**
	 * An explicit modelPath file wins over the bundled asset. Any read error is rethrown as
	 * AudioEnhanceModelLoadException, with a fallback message when the error has none.
	 */
	private fun loadModel(config: AudioEnhanceConfig): ByteArray = try {
		config.modelPath?.let { File(it).readBytes() }
			?: context.assets.open("models/${config.modelFilename}").use { it.readBytes() }
	} catch (error: Exception) {
		throw AudioEnhanceModelLoadException(error.message ?: "GTCRN 模型字节读取失败", error)
	}

	/**
	 * Builds a fresh session per segment. The engine name must be exactly "onnx" or "mnn", and
	 * anything else throws.
	 */
	private fun createInferenceSession(
		config: AudioEnhanceConfig,
		model: ByteArray,
		threads: Int,
		chunkFrames: Int,
	): GtcrnInferenceSession = when (config.inferenceEngine) {
		"onnx" -> OnnxGtcrnSession(
			model,
			OrtEnvironment.getEnvironment(),
			threads,
			true,
			chunkFrames,
		)
		"mnn" -> MnnGtcrnSession(
			model,
			threads,
		)
		else -> throw IllegalArgumentException("inference_engine must be onnx or mnn")
	}

	companion object {
		private const val TAG = "StreamingEnhanceProcessor"
		private const val READ_BUFFER_SAMPLES = 16_384
	}

	private data class SegmentResult(val tail: FloatArray)

}
