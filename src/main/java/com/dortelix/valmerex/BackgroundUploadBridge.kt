/*
 * Connects a Flutter method channel and event channel to WorkManager so that Dart can queue,
 * cancel and inspect background uploads. Commands arriving on the method channel are checked,
 * turned into input Data (a multipart task first has its payload written through
 * BackgroundUploadStore) and enqueued as UploadWorker requests. Each request carries a per-record
 * tag and a shared tag. The shared tag feeds a LiveData observer whose WorkInfo updates pass
 * through handleWorkInfo and are turned into progress, success, parts_complete, failure or
 * cancelled events. Events reach Dart only while a listener holds eventSink, and dispose tears
 * down the observer, the state map and the coroutine scope together.
 */
package com.dortelix.valmerex

import android.content.Context
import android.util.Log
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.OutOfQuotaPolicy
import androidx.work.WorkInfo
import androidx.work.WorkManager
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * Kotlin-side bridge for the background upload platform channels. Dart commands are
 * turned into WorkManager requests, and work state changes are streamed back to Dart.
 */
class BackgroundUploadBridge(private val context: Context) {
    /**
     * Main dispatcher so MethodChannel results and event sink calls run on the platform thread.
     * SupervisorJob keeps one failed child coroutine from cancelling the others.
     */
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())
    /**
     * Lazy, so the LiveData query and observer are built on first use, from onListen or
     * enqueueWork. That first use also initialises workManager, even though it is declared below.
     */
    private val workObserver by lazy {
        UploadWorkObserver(
            workManager.getWorkInfosByTagLiveData(WORK_TAG_ALL),
            ::handleWorkInfo,
        )
    }
    private val workManager by lazy { WorkManager.getInstance(context) }
    /**
     * Last WorkInfo state seen per work id. It is used only to log a line when a state actually
     * changes, and entries are dropped once the work finishes.
     */
    private val workStates = mutableMapOf<UUID, WorkInfo.State>()
    /**
     * Set only while Dart listens on the event channel. Events sent while it is null are lost.
     */
    private var eventSink: EventChannel.EventSink? = null

    /**
     * Wire method/event channels to the provided [messenger]. The method handler bridges
     * Dart commands into WorkManager scheduling operations, while the event channel streams
     * state updates back to the Flutter layer.
     */
    @Suppress("DEPRECATION")
    fun register(messenger: BinaryMessenger) {
        // Each command is dispatched by name. isAvailable, suspendUploads, resumeUploads,
        // consumeCompletionLog and acknowledgeBackgroundEvents reply with a fixed value and touch
        // no work or store.
        MethodChannel(messenger, METHOD_CHANNEL).setMethodCallHandler { call, result ->
            when (call.method) {
                "isAvailable" -> result.success(true)
                "enqueueSingleFile" -> handleEnqueueSingleFile(call.arguments, result)
                "enqueueMultipart" -> handleEnqueueMultipart(call.arguments, result)
                "markMultipartCommitted" -> handleMarkMultipartCommitted(call.arguments, result)
                "listPendingMultipartCompletes" -> handleListPendingMultipartCompletes(result)
                "acknowledgePendingComplete" -> handleAcknowledgePendingComplete(call.arguments, result)
                "suspendUploads" -> result.success(null)
                "resumeUploads" -> result.success(null)
                "cancel" -> handleCancel(call.arguments, result)
                "listActiveTasks" -> handleListActiveTasks(result)
                "consumeCompletionLog" -> result.success(emptyList<Map<String, Any>>())
                "acknowledgeBackgroundEvents" -> result.success(null)
                else -> result.notImplemented()
            }
        }

        EventChannel(messenger, EVENT_CHANNEL).setStreamHandler(
            object : EventChannel.StreamHandler {
                override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
                    // The sink is assigned before the observer starts, so updates produced by
                    // starting can already be forwarded.
                    eventSink = events
                    workObserver.start()
                }

                override fun onCancel(arguments: Any?) {
                    // Observation stops before the sink is cleared. Any event already posted by
                    // sendEvent still checks the sink when it runs, and is dropped if the sink is
                    // null by then.
                    workObserver.stop()
                    eventSink = null
                }
            },
        )
    }

    /** Handle `enqueueSingleFile` calls from Dart. */
    private fun handleEnqueueSingleFile(args: Any?, result: MethodChannel.Result) {
        // Each required field is checked in turn and the first missing or non-string one ends the
        // call with invalid_args. A missing contentType falls back to audio/mpeg instead.
        val map = args as? Map<*, *> ?: run {
            result.error("invalid_args", "args must be a map", null)
            return
        }
        val recordId = map["recordId"] as? String
        if (recordId == null) {
            result.error("invalid_args", "recordId missing", null)
            return
        }
        val filePath = map["filePath"] as? String
        if (filePath == null) {
            result.error("invalid_args", "filePath missing", null)
            return
        }
        val presignedUrl = map["presignedUrl"] as? String
        if (presignedUrl == null) {
            result.error("invalid_args", "presignedUrl missing", null)
            return
        }
        val contentType = map["contentType"] as? String ?: "audio/mpeg"
        // A missing or non-map extraHeaders value becomes the string {}.
        val extraHeaders = headersToJson(map["extraHeaders"])

        // The whole single-file task travels in the worker input Data, with taskKind telling the
        // worker which flow to run.
        val workData = Data.Builder()
            .putString("recordId", recordId)
            .putString("taskKind", "singleFile")
            .putString("filePath", filePath)
            .putString("presignedUrl", presignedUrl)
            .putString("contentType", contentType)
            .putString("extraHeaders", extraHeaders)
            .build()
        // The reply confirms only that the request was handed to WorkManager, not that the upload
        // started.
        enqueueWork(recordId, workData)
        result.success(null)
    }

    /**
     * Handle `enqueueMultipart` calls. The payload is persisted through the store and the
     * worker only receives the path of the stored payload.
     */
    private fun handleEnqueueMultipart(args: Any?, result: MethodChannel.Result) {
        val map = args as? Map<*, *> ?: run {
            result.error("invalid_args", "args must be a map", null)
            return
        }
        val recordId = map["recordId"] as? String
            ?: run { result.error("invalid_args", "recordId missing", null); return }
        val filePath = map["filePath"] as? String
            ?: run { result.error("invalid_args", "filePath missing", null); return }
        val uploadId = map["uploadId"] as? String
            ?: run { result.error("invalid_args", "uploadId missing", null); return }
        val objectKey = map["objectKey"] as? String
            ?: run { result.error("invalid_args", "objectKey missing", null); return }
        // Numbers from Dart may arrive as Integer or Long, so both are read as Number and narrowed
        // with toInt.
        val totalParts = (map["totalParts"] as? Number)?.toInt()
            ?: run { result.error("invalid_args", "totalParts missing", null); return }
        val partSize = (map["partSize"] as? Number)?.toInt()
            ?: run { result.error("invalid_args", "partSize missing", null); return }
        val partList = map["parts"] as? List<*>
            ?: run { result.error("invalid_args", "parts missing", null); return }
        // completedParts is optional and defaults to an empty list, meaning no part is uploaded
        // yet.
        val completedList = map["completedParts"] as? List<*> ?: emptyList<Any>()

        // The try expression yields whatever the store write returns, which is passed to the
        // worker as the payload path. Any exception while building the JSON, parsing headers or
        // writing ends the call with persist_failed.
        val payloadPath = try {
            val partsArray = JSONArray().apply {
                // Entries that are not maps are skipped. Each kept entry contributes its
                // partNumber and url, whatever their types.
                partList.filterIsInstance<Map<*, *>>().forEach { part ->
                    put(JSONObject()
                        .put("partNumber", part["partNumber"])
                        .put("url", part["url"]))
                }
            }
            // Fails when no map entry survives filtering, for example when parts is [] or ["x"].
            // The reply is sent here and the method returns before anything is written.
            if (partsArray.length() == 0) {
                result.error("invalid_args", "parts empty", null)
                return
            }
            // Parts already uploaded keep their etag, so the stored payload can carry progress
            // from an earlier attempt.
            val completedArray = JSONArray().apply {
                completedList.filterIsInstance<Map<*, *>>().forEach { part ->
                    put(JSONObject()
                        .put("partNumber", part["partNumber"])
                        .put("etag", part["etag"]))
                }
            }
            // The full payload, including per-part URLs, lives in the store rather than in the
            // worker input, and only its path is passed below.
            val payload = JSONObject()
                .put("recordId", recordId)
                .put("filePath", filePath)
                .put("uploadId", uploadId)
                .put("objectKey", objectKey)
                .put("totalParts", totalParts)
                .put("partSize", partSize)
                .put("parts", partsArray)
                .put("completedParts", completedArray)
                .put("extraHeaders", JSONObject(headersToJson(map["extraHeaders"])))
            // The payload is stored under recordId. handleWorkerSuccess and the pending-receipt
            // calls later look up store entries by the same recordId.
            BackgroundUploadStore.writeMultipartPayload(context, recordId, payload)
        } catch (ex: Exception) {
            result.error("persist_failed", "Cannot persist multipart task: ${ex.message}", null)
            return
        }

        Log.i(
            TAG,
            "[$recordId] Multipart prepared totalParts=$totalParts pendingParts=${partList.size} " +
                "completedParts=${completedList.size} partSize=$partSize",
        )

        // Unlike the single-file case, the input holds only the id, kind and payload path.
        val workData = Data.Builder()
            .putString("recordId", recordId)
            .putString("taskKind", "multipart")
            .putString("multipartPayloadPath", payloadPath)
            .build()
        enqueueWork(recordId, workData)
        result.success(null)
    }

    /** Cancel an active worker identified by [recordId]. */
    private fun handleCancel(args: Any?, result: MethodChannel.Result) {
        // A missing map, a missing key or a non-string value all end with invalid_args.
        val recordId = (args as? Map<*, *>)?.get("recordId") as? String
        if (recordId == null) {
            result.error("invalid_args", "recordId missing", null)
            return
        }
        // The cancel runs on IO because result.get() blocks until WorkManager has applied it. The
        // reply is then posted back to Main.
        scope.launch(Dispatchers.IO) {
            try {
                // Cancelling by the per-record tag covers every request queued for this record,
                // including repeated enqueues.
                workManager.cancelAllWorkByTag(workTag(recordId)).result.get()
                scope.launch(Dispatchers.Main) { result.success(null) }
            } catch (ex: Exception) {
                scope.launch(Dispatchers.Main) {
                    result.error("cancel_failed", "WorkManager cancellation failed", null)
                }
            }
        }
    }

    /** Return a coarse snapshot of currently running, queued or blocked tasks. */
    private fun handleListActiveTasks(result: MethodChannel.Result) {
        scope.launch(Dispatchers.IO) {
            try {
                // Only RUNNING, ENQUEUED and BLOCKED work is kept. The last two are both reported
                // as pending.
                val infos = workManager.getWorkInfosByTag(WORK_TAG_ALL).get()
                    .filter { it.state == WorkInfo.State.RUNNING || it.state == WorkInfo.State.ENQUEUED || it.state == WorkInfo.State.BLOCKED }
                    .map { info ->
                        val tag = info.tags.firstOrNull { it.startsWith(WORK_TAG_PREFIX) && it != WORK_TAG_ALL }
                        // Work without a per-record tag is reported with an empty recordId.
                        // totalBytes is -1 until the worker has published a total in its progress.
                        mapOf(
                            "recordId" to (tag?.removePrefix(WORK_TAG_PREFIX) ?: ""),
                            "status" to if (info.state == WorkInfo.State.RUNNING) "running" else "pending",
                            "bytesUploaded" to info.progress.getLong("bytesUploaded", 0L),
                            "totalBytes" to info.progress.getLong("totalBytes", -1L),
                        )
                    }
                // Replies go back through Main, as with handleCancel.
                scope.launch(Dispatchers.Main) { result.success(infos) }
            } catch (ex: Exception) {
                Log.e(TAG, "listActiveTasks error: ${ex.message}")
                scope.launch(Dispatchers.Main) {
                    result.error("query_failed", "Cannot query upload tasks", null)
                }
            }
        }
    }

    /** Return the stored receipts of multipart uploads awaiting completion. */
    private fun handleListPendingMultipartCompletes(result: MethodChannel.Result) {
        // Runs synchronously on the calling thread and reads the store directly.
        val pending = BackgroundUploadStore.listPendingMultipart(context)
        Log.i(TAG, "Pending multipart receipts count=${pending.size}")
        val receipts = pending.map { entry ->
            val partsArray = entry.optJSONArray("parts") ?: JSONArray()
            val parts = (0 until partsArray.length()).mapNotNull { index ->
                partsArray.optJSONObject(index)?.let {
                    mapOf(
                        "partNumber" to it.optInt("partNumber"),
                        "etag" to it.optString("etag"),
                    )
                }
            }
            // multipartCommitted defaults to false when the receipt has never been marked by
            // handleMarkMultipartCommitted.
            mapOf(
                "recordId" to entry.optString("recordId"),
                "uploadId" to entry.optString("uploadId"),
                "objectKey" to entry.optString("objectKey"),
                "multipartCommitted" to entry.optBoolean("multipartCommitted", false),
                "parts" to parts,
            )
        }
        result.success(receipts)
    }

    /** Drop the stored multipart receipt of the given record. */
    private fun handleAcknowledgePendingComplete(args: Any?, result: MethodChannel.Result) {
        val recordId = (args as? Map<*, *>)?.get("recordId") as? String
        if (recordId == null) {
            result.error("invalid_args", "recordId missing", null)
            return
        }
        // Replies success without checking whether a receipt existed for the record.
        BackgroundUploadStore.acknowledgePendingMultipart(context, recordId)
        Log.i(TAG, "[$recordId] Pending multipart receipt acknowledged")
        result.success(null)
    }

    /** Mark the stored multipart upload of the given record as committed. */
    private fun handleMarkMultipartCommitted(args: Any?, result: MethodChannel.Result) {
        val recordId = (args as? Map<*, *>)?.get("recordId") as? String
        if (recordId == null) {
            result.error("invalid_args", "recordId missing", null)
            return
        }
        // The flag written here is what listPendingMultipartCompletes reports as
        // multipartCommitted.
        BackgroundUploadStore.markMultipartCommitted(context, recordId)
        Log.i(TAG, "[$recordId] Multipart marked committed")
        result.success(null)
    }

    /** Internal helper to enqueue a worker request with standard network constraints. */
    private fun enqueueWork(recordId: String, inputData: Data) {
        // Work waits until any network is connected.
        val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()
        // Requests are expedited when quota allows. Otherwise WorkManager runs them as ordinary
        // work instead of rejecting them.
        val request = OneTimeWorkRequest.Builder(UploadWorker::class.java)
            .setConstraints(constraints)
            .setInputData(inputData)
            .setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
            .addTag(workTag(recordId))
            .addTag(WORK_TAG_ALL)
            .build()
        // The id is handed to the observer before enqueue, so it is known before WorkManager can
        // report any state for this request.
        workObserver.track(request.id)
        workManager.enqueue(request)
        Log.i(TAG, "[$recordId] Work enqueued id=${request.id}")
    }

    /**
     * React to WorkManager state changes by forwarding them to Flutter and by forgetting
     * the tracked state of finished work.
     */
    private fun handleWorkInfo(info: WorkInfo) {
        // The shared tag also starts with the prefix, so it is excluded explicitly. Work with no
        // per-record tag is ignored.
        val tag = info.tags.firstOrNull { it.startsWith(WORK_TAG_PREFIX) && it != WORK_TAG_ALL }
        val recordId = tag?.removePrefix(WORK_TAG_PREFIX) ?: return
        // put returns the prior state, or null for unseen work, so the first update of every id is
        // always logged.
        val previousState = workStates.put(info.id, info.state)
        if (previousState != info.state) {
            Log.i(
                TAG,
                "[$recordId] Work observed id=${info.id} state=${info.state} " +
                    "attempt=${info.runAttemptCount} stopReason=${info.stopReason}",
            )
        }
        // Finished states (succeeded, failed, cancelled) are removed so the map does not grow with
        // completed work.
        if (info.state.isFinished) {
            workStates.remove(info.id)
        }

        when (info.state) {
            WorkInfo.State.RUNNING -> {
                val uploaded = info.progress.getLong("bytesUploaded", 0)
                val total = info.progress.getLong("totalBytes", -1)
                // Progress is sent only once the worker has published a positive total. With the
                // defaults, uploaded 0 and total -1, nothing is sent.
                if (total > 0L) {
                    sendEvent(
                        mapOf(
                            "type" to "progress",
                            "recordId" to recordId,
                            "bytesUploaded" to uploaded,
                            "totalBytes" to total,
                        ),
                    )
                }
            }
            WorkInfo.State.SUCCEEDED -> {
                handleWorkerSuccess(recordId, info.outputData)
            }
            WorkInfo.State.FAILED -> {
                val output = info.outputData
                // A failure without an errorCode is reported as unknown, and a missing message as
                // an empty string.
                val errorCode = output.getString("errorCode")
                Log.e(
                    TAG,
                    "[$recordId] Work failed code=${errorCode ?: "unknown"}",
                )
                sendEvent(
                    mapOf(
                        "type" to "failure",
                        "recordId" to recordId,
                        "code" to (errorCode ?: "unknown"),
                        "message" to (output.getString("errorMessage") ?: ""),
                    ),
                )
            }
            WorkInfo.State.CANCELLED -> {
                Log.w(TAG, "[$recordId] Work cancelled")
                sendEvent(
                    mapOf(
                        "type" to "cancelled",
                        "recordId" to recordId,
                    ),
                )
            }
            else -> Unit
        }
    }

    /**
     * Centralized success handling for single-file and multipart flows, surfacing the
     * completion data to Dart.
     */
    private fun handleWorkerSuccess(recordId: String, output: Data) {
        // Only status values success and parts_complete produce an event. Any other status,
        // including none, is only logged.
        val status = output.getString("status")
        Log.i(TAG, "[$recordId] Work succeeded status=${status}")
        if (status == "success") {
            sendEvent(
                mapOf(
                    "type" to "success",
                    "recordId" to recordId,
                    "etag" to (output.getString("etag") ?: ""),
                ),
            )
        } else if (status == "parts_complete") {
            // The parts are read back from the stored receipt of this record.
            val receipts = BackgroundUploadStore.listPendingMultipart(context)
                .firstOrNull { it.optString("recordId") == recordId }
            // If no stored receipt matches the record, the event carries an empty parts list.
            // uploadId and objectKey come from the worker output, not the store.
            val parts = receipts?.optJSONArray("parts") ?: JSONArray()
            val partList = (0 until parts.length()).mapNotNull { index ->
                parts.optJSONObject(index)?.let {
                    mapOf(
                        "partNumber" to it.optInt("partNumber"),
                        "etag" to it.optString("etag"),
                    )
                }
            }
            sendEvent(
                mapOf(
                    "type" to "parts_complete",
                    "recordId" to recordId,
                    "uploadId" to (output.getString("uploadId") ?: ""),
                    "objectKey" to (output.getString("objectKey") ?: ""),
                    "parts" to partList,
                ),
            )
        }
    }

    /** Forward an event to the Dart side if a listener is active. */
    private fun sendEvent(event: Map<String, Any>) {
        // Posting to Main keeps sink calls on the platform thread. The sink is read when the
        // coroutine runs, not when the event is created.
        scope.launch(Dispatchers.Main) {
            eventSink?.success(event)
        }
    }

    /** Stop observing work, drop the event sink and cancel pending coroutines. */
    fun dispose() {
        // After this the scope is cancelled, so events not yet delivered and pending cancel or
        // list replies are cancelled with it.
        workObserver.stop()
        workStates.clear()
        scope.cancel()
        eventSink = null
    }

    /**
     * For example, record abc gets the tag bg_upload_abc, which handleWorkInfo and
     * handleListActiveTasks strip back to abc.
     */
    private fun workTag(recordId: String) = "$WORK_TAG_PREFIX$recordId"

    /** Convert arbitrary header maps into a JSON string preserving all entries. */
    private fun headersToJson(raw: Any?): String {
        // Keys and values are stringified, so {"X-Count": 3} becomes {"X-Count":"3"}, and a null
        // value becomes the string "null".
        return when (raw) {
            is Map<*, *> -> {
                val normalized = mutableMapOf<String, String>()
                raw.forEach { key, value ->
                    normalized[key.toString()] = value.toString()
                }
                JSONObject(normalized).toString()
            }
            else -> "{}"
        }
    }

    /** Channel names, log tag and work tags. */
    companion object {
        private const val TAG = "BgUploadBridge"
        const val METHOD_CHANNEL = "com.dortelix.memoketai/background_upload"
        const val EVENT_CHANNEL = "com.dortelix.memoketai/background_upload_events"
        private const val WORK_TAG_PREFIX = "bg_upload_"
        /**
         * This shares WORK_TAG_PREFIX, which is why the tag lookups skip it when recovering a
         * recordId.
         */
        private const val WORK_TAG_ALL = "bg_upload_all"
    }
}
