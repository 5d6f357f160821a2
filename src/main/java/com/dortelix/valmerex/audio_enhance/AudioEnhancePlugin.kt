/*
 * Connects a Flutter method channel to a streaming audio enhancement pipeline that runs on one
 * background thread. Calls arrive on the main thread in onMethodCall. enhanceStreaming validates
 * its arguments, registers a job under its jobId and queues the work on the single worker, where a
 * thermal monitor wraps the processor's enhance call. Progress, chunk and thermal callbacks and
 * the final result are posted back to the main thread. Each post is dropped if the plugin has
 * detached or the engine generation captured at dispatch no longer matches. The main thread and
 * the worker share the jobs map: cancel and detach run on the main thread, and the worker removes
 * a job when it finishes.
 */
package com.dortelix.valmerex.audio_enhance

import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.util.Log
import com.dortelix.valmerex.audio_enhance.inference.AudioEnhanceInferenceException
import com.dortelix.valmerex.audio_enhance.inference.AudioEnhanceModelLoadException
import com.dortelix.valmerex.audio_enhance.streaming.StreamingEnhanceJob
import com.dortelix.valmerex.audio_enhance.streaming.StreamingEnhanceProcessor
import com.dortelix.valmerex.audio_enhance.streaming.StreamingThermalMonitor
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException

/**
 * 音频增强插件。
 *
 * Channel `com.dortelix.valmerex/audio_enhance`：
 * - `isSupported`：通道已接入即返回 true。
 * - `version`：`audio_enhance/<插件版本> (onnx+mnn, <架构>)`。
 * - `currentThermalState`：当前系统热状态（API 29 以下为 null）。
 * - `enhanceStreaming`：流式增强。结果/错误经 MethodChannel 返回；`streamProgress`、
 *   `streamChunk` 和 `streamThermal` 事件关联到请求中的 `jobId`。
 * - `cancelStreaming`：按 `jobId` 取消进行中的流式增强。
 * - 推理在单独的**单线程**后台 worker 上跑，结果回调一律切回主线程。
 *
 * `onAttachedToEngine` 用 `flutterPluginBinding.applicationContext`，避免 Activity 泄漏。
 */
class AudioEnhancePlugin : FlutterPlugin, MethodChannel.MethodCallHandler {
    companion object {
        private const val CHANNEL_NAME = "com.dortelix.valmerex/audio_enhance"
        private const val TAG = "AudioEnhancePlugin"
    }

    private lateinit var channel: MethodChannel
    private lateinit var appContext: Context
    /**
     * All channel replies and events go through this handler, so every Result and invokeMethod
     * call runs on the main thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Daemon threads keep a stuck native iteration from holding the process open. With a single
     * thread, a second enhanceStreaming call waits in the queue until the first one ends.
     */
    private fun createWorker(): ExecutorService = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "audio_enhance-worker").apply { isDaemon = true }
    }

    /**
     * A detach shuts this executor down, and the next attach replaces it. Tasks queued before the
     * shutdown still run, but their jobs have already been cancelled, so checkActive aborts them.
     */
    private var worker: ExecutorService = createWorker()

    // 每轮 engine attach/detach 都提高 generation。即使某个未响应取消的原生迭代晚于
    // 下一轮 engine attach 才结束，也只看到旧 generation，不能覆盖当前回调状态。
    private var engineGeneration = 0

    // 以调用 jobId 为键的进程内流式任务表，用于取消与去重。
    private val streamingJobs = ConcurrentHashMap<String, StreamingEnhanceJob>()
    /**
     * Read by the main-thread checks in the posted callbacks and written by attach and detach.
     */
    @Volatile private var attached = false

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // Example: the first attach sets 1 and a job captures 1, detach bumps it to 2, and
        // reattach bumps it to 3. A late post from that job sees 1 != 3 and is discarded.
        engineGeneration += 1
        attached = true
        if (worker.isShutdown) {
            worker = createWorker()
        }
        appContext = binding.applicationContext
        channel = MethodChannel(binding.binaryMessenger, CHANNEL_NAME)
        channel.setMethodCallHandler(this)
        Log.i(TAG, "attached: channel=$CHANNEL_NAME")
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        attached = false
        engineGeneration += 1
        // Dropping the handler first stops new calls from being accepted while the running jobs
        // are torn down.
        channel.setMethodCallHandler(null)
        // 引擎分离时取消所有进行中的流式任务。
        streamingJobs.values.forEach(StreamingEnhanceJob::cancel)
        // Clearing lets a reattached engine reuse the same jobIds. The conditional remove in the
        // worker's finally block then leaves any new entry alone.
        streamingJobs.clear()
        worker.shutdown()
        Log.i(TAG, "detached")
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "isSupported" -> {
                // 控制通道已接入即返回 true。
                result.success(true)
            }

            "version" -> {
                // 插件版本 + 后端标识，供诊断用（不参与业务分支）。
                result.success("audio_enhance/0.3.0 (onnx+mnn, gtcrn-progressive)")
            }

            "currentThermalState" -> {
                result.success(currentThermalState())
            }

            "cancelStreaming" -> {
                handleStreamingCancel(call, result)
            }

            "enhanceStreaming" -> {
                handleEnhanceStreaming(call, result)
            }

            else -> result.notImplemented()
        }
    }

    /** API 29 起才提供 PowerManager 热状态；更早系统返回 null。 */
    private fun currentThermalState(): Int? {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return null
        // getSystemService or the thermal query may throw. The failure is reported as an unknown
        // state (null) rather than as a channel error.
        return try {
            val powerManager =
                appContext.getSystemService(Context.POWER_SERVICE) as? PowerManager
            powerManager?.currentThermalStatus
        } catch (_: RuntimeException) {
            null
        }
    }

    /** 参数校验、引擎生命周期绑定、专线程派发。 */
    private fun handleEnhanceStreaming(call: MethodCall, result: MethodChannel.Result) {
        // Any missing or wrongly typed argument becomes null through the safe casts.
        // chunkDirectory is optional and is passed through as null.
        val args = call.arguments as? Map<String, Any?>
        val jobId = args?.get("jobId") as? String
        val inputPath = args?.get("inputPath") as? String
        val outputPath = args?.get("outputPath") as? String
        val chunkDirectory = args?.get("chunkDirectory") as? String
        val configMap = args?.get("config") as? Map<String, Any?>
        if (jobId.isNullOrBlank() || inputPath.isNullOrBlank() ||
            outputPath.isNullOrBlank() || configMap == null
        ) {
            result.error("INVALID_ARG", "流式增强参数不完整", null)
            return
        }
        if (!attached) {
            result.error("UNSUPPORTED", "插件尚未连接", null)
            return
        }
        // Validation happens before the job is registered, so a rejected config never leaves a
        // stale entry in streamingJobs.
        val config = try {
            AudioEnhanceConfig.fromMap(configMap).also { it.validate() }
        } catch (error: IllegalArgumentException) {
            result.error("INVALID_ARG", error.message, null)
            return
        }

        val job = StreamingEnhanceJob(jobId)
        // Atomic check-and-insert. A duplicate jobId is rejected while the earlier job with that
        // id is still registered. The earlier job is left untouched.
        if (streamingJobs.putIfAbsent(jobId, job) != null) {
            result.error("INVALID_ARG", "jobId 已存在", null)
            return
        }
        // Captured on the main thread at dispatch. Every later post compares against it so the
        // reply is not sent to a different engine attachment.
        val generation = engineGeneration
        try {
            worker.execute {
                val previousPriority = android.os.Process.getThreadPriority(
                    android.os.Process.myTid(),
                )
                try {
                    // 排队期间若任务已被取消，checkActive 直接中止，不再进入后台处理。
                    job.checkActive()
                    android.os.Process.setThreadPriority(
                        android.os.Process.THREAD_PRIORITY_BACKGROUND,
                    )
                    // use closes the monitor once enhance returns or throws, so thermal polling
                    // never outlives the job.
                    val outcome = StreamingThermalMonitor(
                        context = appContext,
                        job = job,
                        enabled = config.thermalPauseEnabled,
                        onState = { paused, thermalState ->
                            Log.i(
                                TAG,
                                "thermal: job=$jobId paused=$paused state=${thermalState ?: "unknown"}",
                            )
                            postStreamingEvent(
                                job,
                                generation,
                                "streamThermal",
                                mapOf(
                                    "jobId" to jobId,
                                    "paused" to paused,
                                    "thermalState" to thermalState,
                                ),
                            )
                        },
                    ).use {
                        // outcome is the value enhance returns. It is combined with the cancel
                        // flag below, so a run cancelled near its end that still returns true is
                        // reported as false.
                        StreamingEnhanceProcessor(appContext).enhance(
                            job = job,
                            inputPath = inputPath,
                            outputPath = outputPath,
                            chunkDirectory = chunkDirectory,
                            config = config,
                            onProgress = { progress ->
                                postStreamingEvent(
                                    job,
                                    generation,
                                    "streamProgress",
                                    mapOf("jobId" to jobId, "progress" to progress),
                                )
                            },
                            onChunk = { chunk ->
                                postStreamingEvent(job, generation, "streamChunk", chunk.toMap())
                            },
                        )
                    }

                    // 用户取消不是错误，以 false 结果返回。
                    postStreamingResult(generation, result, outcome && !job.isCancelled)
                } catch (_: CancellationException) {
                    // 取消属于主动流程，不作为平台错误返回。
                    postStreamingResult(generation, result, false)
                } catch (_: InterruptedException) {
                    // Marking the job cancelled makes postStreamingEvent discard any progress or
                    // chunk events that are still queued.
                    job.cancel()
                    postStreamingResult(generation, result, false)
                } catch (error: Throwable) {
                    Log.e(TAG, "streaming enhance failed: $jobId", error)
                    // The error is delivered only to the same engine generation. After a detach or
                    // reattach the Result is never answered.
                    mainHandler.post {
                        if (attached && generation == engineGeneration) {
                            result.error(
                                errorCode(error),
                                error.message ?: "流式增强未完成",
                                null,
                            )
                        }
                    }
                } finally {
                    // The two-argument remove deletes the entry only if it still maps to this job.
                    // A job registered later with the same id stays in place.
                    streamingJobs.remove(jobId, job)
                    // worker 线程会被复用，恢复派发前的线程优先级。
                    android.os.Process.setThreadPriority(previousPriority)
                }
            }
        } catch (_: RejectedExecutionException) {
            // The worker was shut down between attach checks. The job is unregistered and
            // cancelled so it never runs, and the caller gets an immediate error.
            streamingJobs.remove(jobId, job)
            job.cancel()
            result.error("UNSUPPORTED", "增强工作线程已关闭", null)
        }
    }

    /** 把取消信号交给对应 jobId 的流式任务。 */
    private fun handleStreamingCancel(call: MethodCall, result: MethodChannel.Result) {
        val args = call.arguments as? Map<String, Any?>
        val jobId = args?.get("jobId") as? String
        if (jobId.isNullOrBlank()) {
            result.error("INVALID_ARG", "缺少 jobId", null)
            return
        }
        // Cancelling only sets the job's flag. The running task notices it at its next check and
        // still replies false through its own Result.
        val job = streamingJobs[jobId]
        job?.cancel()
        // 未找到任务时返回 false。
        result.success(job != null)
    }

    /**
     * Sends a streaming event to Dart on the main thread. The event is skipped after a detach,
     * after an engine change, or once the job is cancelled, so no events arrive after
     * cancelStreaming.
     */
    private fun postStreamingEvent(
        job: StreamingEnhanceJob,
        generation: Int,
        method: String,
        value: Any,
    ) {
        mainHandler.post {
            if (!attached || generation != engineGeneration || job.isCancelled) return@post
            channel.invokeMethod(method, value)
        }
    }

    /**
     * Answers the enhanceStreaming call on the main thread. This path sends success, either true
     * or false, never an error.
     */
    private fun postStreamingResult(
        generation: Int,
        result: MethodChannel.Result,
        success: Boolean,
    ) {
        mainHandler.post {
            // The cancel flag is not checked here, unlike for events, because a cancelled job must
            // still answer its pending Result with false.
            if (!attached || generation != engineGeneration) return@post
            result.success(success)
        }
    }

    /** 把异常类型映射为稳定的平台错误码。 */
    private fun errorCode(error: Throwable): String = when (error) {
        is IllegalArgumentException -> "INVALID_ARG"
        is AudioEnhanceModelLoadException -> "MODEL_LOAD_FAILED"
        is AudioEnhanceInferenceException -> "INFERENCE_FAILED"
        else -> "INFERENCE_FAILED"
    }

}
