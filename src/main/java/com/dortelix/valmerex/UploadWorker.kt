/*
 * Runs a WorkManager background job that uploads a file in one of two ways, chosen by the
 * task-kind input. The first sends the whole file with one HTTP PUT to a presigned URL. The second
 * sends byte ranges of the file to per-part URLs listed in a JSON payload that
 * BackgroundUploadStore reads. Both paths stream file bytes through one shared OkHttp client and
 * report progress as uploaded and total bytes. Each ends in success, retry or failure Data. The
 * multipart path merges new ETags with parts finished in earlier runs and saves an uncommitted
 * receipt. Every failure goes through one helper that also deletes the multipart payload file.
 */
package com.dortelix.valmerex

import android.content.Context
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.SystemClock
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.ForegroundInfo
import androidx.work.WorkerParameters
import java.io.EOFException
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okio.BufferedSink
import org.json.JSONArray
import org.json.JSONObject

class UploadWorker(
    appContext: Context,
    params: WorkerParameters
) : CoroutineWorker(appContext, params) {

    companion object {
        private const val TAG = "UploadWorker"
        /**
         * Limits how many parts upload at the same time through the semaphore in
         * doMultipartUpload. Every part's coroutine is still created up front and waits on the
         * semaphore.
         */
        private const val MULTIPART_CONCURRENCY = 3
        /**
         * runAttemptCount starts at 0, so a transient error triggers a retry after attempts 0, 1
         * and 2, and the attempt with count 3 fails.
         */
        private const val MAX_RETRY_COUNT = 3

        /**
         * Any value other than KIND_MULTIPART selects the single-file path, and so does a missing
         * value.
         */
        const val KEY_TASK_KIND = "taskKind"
        const val KIND_SINGLE_FILE = "singleFile"
        const val KIND_MULTIPART = "multipart"

        // Single file
        const val KEY_FILE_PATH = "filePath"
        const val KEY_PRESIGNED_URL = "presignedUrl"
        const val KEY_CONTENT_TYPE = "contentType"
        const val KEY_EXTRA_HEADERS = "extraHeaders"

        // Multipart
        const val KEY_MULTIPART_PAYLOAD_PATH = "multipartPayloadPath"
        const val KEY_RECORD_ID = "recordId"
        const val KEY_UPLOAD_ID = "uploadId"
        const val KEY_OBJECT_KEY = "objectKey"

        // Progress output
        const val KEY_BYTES_UPLOADED = "bytesUploaded"
        const val KEY_TOTAL_BYTES = "totalBytes"

        // Result
        const val KEY_STATUS = "status"
        const val KEY_ERROR_CODE = "errorCode"
        const val KEY_ERROR_MESSAGE = "errorMessage"
        const val KEY_ETAG = "etag"

        const val KEY_PART_SIZE = "partSize"

        /**
         * One client is shared by every worker in the process and is built on first use. A write
         * timeout of 0 disables that timeout, so a slow, large body is not cut off while it is
         * being sent. Reads still time out after 60 s.
         */
        private val okClient by lazy {
            OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(0, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .retryOnConnectionFailure(true)
                .build()
        }
    }

    /**
     * partNumber is 1-based and fixes the part's byte offset as partSize * (partNumber - 1).
     */
    private data class PartInfo(val partNumber: Int, val url: String)

    /**
     * A non-null etag means the part succeeded. Otherwise code, message and retryable describe the
     * failure and decide between retry and failure.
     */
    private data class PartUploadResult(
        val partNumber: Int,
        val etag: String?,
        val code: String,
        val message: String,
        val retryable: Boolean
    )

    /**
     * Falls back to an empty string, which is still written into log prefixes and output Data.
     */
    private val recordId: String get() = inputData.getString(KEY_RECORD_ID) ?: ""

    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        val taskKind = inputData.getString(KEY_TASK_KIND) ?: KIND_SINGLE_FILE
        Log.i(TAG, "[$recordId] Worker started kind=$taskKind attempt=${runAttemptCount + 1}")

        if (taskKind == KIND_MULTIPART) {
            doMultipartUpload()
        } else {
            doSingleFileUpload()
        }
    }

    // ── Single-file upload ────────────────────────────────────────────────────

    private suspend fun doSingleFileUpload(): Result {
        val filePath = inputData.getString(KEY_FILE_PATH)
            ?: return failure("no_file", "filePath missing")
        val presignedUrl = inputData.getString(KEY_PRESIGNED_URL)
            ?: return failure("no_url", "presignedUrl missing")
        val contentType = inputData.getString(KEY_CONTENT_TYPE) ?: "audio/mpeg"
        // Missing or malformed headers give an empty map, so the upload proceeds without extra
        // headers instead of failing.
        val extraHeaders = parseHeaders(inputData.getString(KEY_EXTRA_HEADERS))

        val file = File(filePath)
        if (!file.exists()) return failure("file_missing", "File not found: $filePath")

        // The lambdas give the body a stop check and a progress sink. The sink blocks on get()
        // until WorkManager has stored each progress update.
        val body = UploadFileRequestBody(
            file,
            contentType.toMediaType(),
            { isStopped },
            { uploaded, total -> setProgressAsync(progressData(uploaded, total)).get() }
        )

        val request = Request.Builder()
            .url(presignedUrl)
            .put(body)
            .also { b -> extraHeaders.forEach { (k, v) -> b.addHeader(k, v) } }
            .build()

        return try {
            val response = okClient.newCall(request).execute()
            // A missing ETag becomes an empty string and still counts as success on this path,
            // unlike the multipart path.
            val etag = response.header("ETag")?.trim() ?: ""
            if (response.isSuccessful) {
                Log.i(TAG, "[$recordId] Single upload success HTTP ${response.code}")
                Result.success(
                    Data.Builder()
                        .putString(KEY_STATUS, "success")
                        .putString(KEY_RECORD_ID, recordId)
                        .putString(KEY_ETAG, etag)
                        .build()
                )
            } else if (isRetryableHttp(response.code)) {
                retryOrFail("http_${response.code}", "HTTP ${response.code}")
            } else {
                failure("http_${response.code}", "HTTP ${response.code}")
            }
        } catch (e: IOException) {
            Log.w(TAG, "[$recordId] Single upload IO error: ${e.message}")
            retryOrFail("network_error", e.message ?: "unknown")
        } catch (e: Exception) {
            Log.e(TAG, "[$recordId] Single upload error: ${e.message}")
            failure("network_error", e.message ?: "unknown")
        }
    }

    // ── Multipart upload ──────────────────────────────────────────────────────

    private suspend fun doMultipartUpload(): Result {
        val payloadPath = inputData.getString(KEY_MULTIPART_PAYLOAD_PATH)
            ?: return failure("no_payload", "multipart payload path missing")

        val payload = try {
            BackgroundUploadStore.readMultipartPayload(payloadPath)
        } catch (e: Exception) {
            return failure("payload_read_error", e.message ?: "Cannot read multipart payload")
        }

        // optString gives "" and optInt gives 0 when a field is absent, so missing fields are
        // caught by the invalid_payload check below.
        val filePath = payload.optString("filePath")
        val uploadId = payload.optString("uploadId")
        val objectKey = payload.optString("objectKey")
        val totalParts = payload.optInt("totalParts", 0)
        val partSize = payload.optInt("partSize", 0)
        val partsArray = payload.optJSONArray("parts") ?: JSONArray()
        val completedPartsArray = payload.optJSONArray("completedParts") ?: JSONArray()
        // The header object is turned back into text so both paths can share parseHeaders.
        val extraHeaders = parseHeaders(payload.optJSONObject("extraHeaders")?.toString())

        if (filePath.isBlank() || uploadId.isBlank() || objectKey.isBlank() ||
            totalParts <= 0 || partSize <= 0 || partsArray.length() == 0) {
            return failure("invalid_payload", "multipart payload missing required fields")
        }

        val file = File(filePath)
        if (!file.exists()) return failure("file_missing", "File not found: $filePath")

        // Parse parts list
        val pendingParts = try {
            (0 until partsArray.length()).map { i ->
                val obj = partsArray.getJSONObject(i)
                // getJSONObject, getInt and getString throw on a malformed entry, which is
                // reported as parse_error. Sorting by part number makes results come back in
                // ascending part order.
                PartInfo(obj.getInt("partNumber"), obj.getString("url"))
            }.sortedBy { it.partNumber }
        } catch (e: Exception) {
            return failure("parse_error", "Cannot parse partsJson: ${e.message}")
        }

        // The file's current length drives both progress reporting and the length of each part.
        val totalBytes = file.length()

        // Holds ETags from earlier runs. A missing partNumber becomes 0, and for a duplicate
        // number the last ETag wins.
        val completedParts = LinkedHashMap<Int, String>()
        for (i in 0 until completedPartsArray.length()) {
            val obj = completedPartsArray.optJSONObject(i) ?: continue
            completedParts[obj.optInt("partNumber")] = obj.optString("etag")
        }

        // Bytes already completed (for progress calculation)
        val bytesDone = AtomicLong(
            completedParts.keys.fold(0L) { done, pn -> done + partLength(partSize, totalBytes, pn) }
        )

        // Example: with partSize 100, totalBytes 250 and completed parts {1, 3}, bytesDone starts
        // at 100 + min(100, 250 - 200) = 150.
        Log.i(TAG, "[$recordId] Multipart started totalParts=$totalParts pendingParts=${pendingParts.size} completedParts=${completedParts.size} totalBytes=$totalBytes concurrency=$MULTIPART_CONCURRENCY")
        setProgress(progressData(bytesDone.get(), totalBytes))

        // Each task acquires a permit before uploading and releases it in finally. The permit is
        // therefore returned even if the upload throws or the coroutine is cancelled.
        val semaphore = Semaphore(MULTIPART_CONCURRENCY)
        val results = coroutineScope {
            pendingParts.map { part ->
                async(Dispatchers.IO) {
                    semaphore.acquire()
                    try {
                        // uploadPart blocks on the network and turns its own exceptions into
                        // results. One failed part therefore does not cancel its siblings, and
                        // coroutineScope waits for all of them.
                        val partResult = uploadPart(file, part, partSize, extraHeaders)
                        // Only successful parts add bytes. AtomicLong is used because up to three
                        // coroutines update the count at once.
                        if (partResult.etag != null) {
                            val done = bytesDone.addAndGet(partLength(partSize, totalBytes, part.partNumber))
                            setProgress(progressData(done, totalBytes))
                        }
                        partResult
                    } finally {
                        semaphore.release()
                    }
                }
            }.awaitAll()
        }

        // Results follow the sorted pending order, so the lowest-numbered failed part decides
        // between retry and failure. ETags from parts that succeeded in this run are not written
        // back anywhere first, so a retry uploads all pending parts again.
        val firstFailure = results.firstOrNull { it.etag == null }
        if (firstFailure != null) {
            return if (firstFailure.retryable) {
                retryOrFail(firstFailure.code, firstFailure.message)
            } else {
                failure(firstFailure.code, firstFailure.message)
            }
        }

        // At this point every result has an ETag, because any null etag returned above.
        results.forEach { result -> completedParts[result.partNumber] = result.etag!! }

        // Requires exactly totalParts entries, all within 1..totalParts. For example, with
        // totalParts 3, keys {1, 2, 4} fail, as does a part 0 that came from a missing partNumber.
        if (completedParts.size != totalParts ||
            !completedParts.keys.all { it in 1..totalParts }
        ) {
            return failure(
                "parts_incomplete",
                "Completed ${completedParts.size}/$totalParts multipart parts"
            )
        }

        val completedArray = JSONArray()
        completedParts.toSortedMap().forEach { (partNumber, etag) ->
            completedArray.put(JSONObject().put("partNumber", partNumber).put("etag", etag))
        }
        val receipt = JSONObject()
            .put("recordId", recordId)
            .put("uploadId", uploadId)
            .put("objectKey", objectKey)
            .put("multipartCommitted", false)
            .put("parts", completedArray)

        // The receipt is saved before the payload is deleted, so the record of uploaded parts
        // exists before the input that produced it is removed.
        BackgroundUploadStore.savePendingMultipart(applicationContext, receipt)
        BackgroundUploadStore.deleteMultipartPayload(payloadPath)
        Log.i(TAG, "[$recordId] Multipart receipt persisted parts=${completedArray.length()}")
        Log.i(TAG, "[$recordId] All $totalParts parts done")
        // The status "parts_complete" distinguishes this result from the single-file "success".
        return Result.success(
            Data.Builder()
                .putString(KEY_STATUS, "parts_complete")
                .putString(KEY_RECORD_ID, recordId)
                .putString(KEY_UPLOAD_ID, uploadId)
                .putString(KEY_OBJECT_KEY, objectKey)
                .build()
        )
    }

    /**
     * The last part may be shorter than partSize, and a part past the end gives 0. With partSize
     * 100 and totalBytes 250, part 3 gives min(100, 50) = 50 and part 4 gives -50, which is
     * clamped to 0.
     */
    private fun partLength(partSize: Int, totalBytes: Long, partNumber: Int): Long {
        val offset = partSize.toLong() * (partNumber - 1)
        return minOf(partSize.toLong(), totalBytes - offset).coerceAtLeast(0)
    }

    private fun uploadPart(file: File, part: PartInfo, partSize: Int, extraHeaders: Map<String, String>): PartUploadResult {
        val offset = partSize.toLong() * (part.partNumber - 1)
        // This value is not clamped, so a part that starts at or beyond the end of the file gives
        // a length of 0 or less. Such a part is a non-retryable invalid_part.
        val length = minOf(partSize.toLong(), file.length() - offset)
        if (length <= 0) {
            return PartUploadResult(part.partNumber, null, "invalid_part", "Invalid part offset", false)
        }

        val startedAt = SystemClock.elapsedRealtime()
        Log.i(TAG, "[$recordId] Part ${part.partNumber} started bytes=$length")

        // Each writeTo call opens its own RandomAccessFile and seeks to the offset. The body can
        // therefore be written more than once, and parts read concurrently without sharing a file
        // pointer.
        val body = object : RequestBody() {
            override fun contentType() = "application/octet-stream".toMediaType()
            override fun contentLength() = length
            override fun writeTo(sink: BufferedSink) {
                RandomAccessFile(file, "r").use { raf ->
                    raf.seek(offset)
                    val buf = ByteArray(64 * 1024)
                    var remaining = length
                    while (remaining > 0) {
                        // Checked once per 64 KiB chunk. The IOException ends the part as a
                        // retryable network_error.
                        if (isStopped) throw IOException("Worker stopped")
                        val toRead = minOf(buf.size.toLong(), remaining).toInt()
                        val n = raf.read(buf, 0, toRead)
                        // If the file shrank after its length was read, this EOFException is an
                        // IOException and is also treated as retryable.
                        if (n < 0) throw EOFException("Unexpected EOF")
                        sink.write(buf, 0, n)
                        remaining -= n
                    }
                }
            }
        }

        val request = Request.Builder()
            .url(part.url)
            .put(body)
            .also { b -> extraHeaders.forEach { (k, v) -> b.addHeader(k, v) } }
            .build()

        return try {
            // use closes the response. The returns inside the lambda leave uploadPart directly,
            // after the response is closed.
            okClient.newCall(request).execute().use { response ->
                if (!response.isSuccessful) {
                    Log.w(TAG, "[$recordId] Part ${part.partNumber} failed http=${response.code} elapsedMs=${SystemClock.elapsedRealtime() - startedAt}")
                    return PartUploadResult(
                        part.partNumber,
                        null,
                        "http_${response.code}",
                        "Part ${part.partNumber} HTTP ${response.code}",
                        isRetryableHttp(response.code)
                    )
                }
                val etag = response.header("ETag")?.trim().orEmpty()
                // Each part's ETag is required for the receipt, so a 2xx response without one is a
                // non-retryable failure.
                if (etag.isEmpty()) {
                    Log.w(TAG, "[$recordId] Part ${part.partNumber} failed code=etag_missing elapsedMs=${SystemClock.elapsedRealtime() - startedAt}")
                    return PartUploadResult(part.partNumber, null, "etag_missing", "Part ETag missing", false)
                }
                Log.i(
                    TAG,
                    "[$recordId] Part ${part.partNumber} completed http=${response.code} bytes=$length elapsedMs=${SystemClock.elapsedRealtime() - startedAt}"
                )
                PartUploadResult(part.partNumber, etag, "", "", false)
            }
        } catch (e: IOException) {
            Log.w(TAG, "[$recordId] Part ${part.partNumber} failed code=network_error error=${e.javaClass.simpleName} elapsedMs=${SystemClock.elapsedRealtime() - startedAt}")
            PartUploadResult(part.partNumber, null, "network_error", e.message ?: "IO error", true)
        } catch (e: Exception) {
            Log.e(TAG, "[$recordId] Part ${part.partNumber} failed code=upload_error error=${e.javaClass.simpleName} elapsedMs=${SystemClock.elapsedRealtime() - startedAt}")
            PartUploadResult(part.partNumber, null, "upload_error", e.message ?: "unknown", false)
        }
    }

    // ── Helpers ───────────────────────────────────────────────────────────────

    private fun progressData(uploaded: Long, total: Long) =
        Data.Builder()
            .putLong(KEY_BYTES_UPLOADED, uploaded)
            .putLong(KEY_TOTAL_BYTES, total)
            .build()

    /**
     * With runAttemptCount 0 to 2 the job retries. At 3 the error becomes a failure.
     */
    private fun retryOrFail(code: String, message: String): Result {
        return if (runAttemptCount < MAX_RETRY_COUNT) {
            Log.w(TAG, "[$recordId] transient($code): $message → retry ${runAttemptCount + 1}/$MAX_RETRY_COUNT")
            Result.retry()
        } else {
            failure(code, message)
        }
    }

    /**
     * Runs for every failure. Whenever a payload path is present, the payload file is deleted, so
     * a failed multipart job cannot be rerun from that payload.
     */
    private fun failure(code: String, message: String): Result {
        Log.e(TAG, "[$recordId] failure $code: $message")
        // Clean up payload files
        inputData.getString(KEY_MULTIPART_PAYLOAD_PATH)?.let { path ->
            BackgroundUploadStore.deleteMultipartPayload(path)
        }
        return Result.failure(
            Data.Builder()
                .putString(KEY_STATUS, "failure")
                .putString(KEY_RECORD_ID, recordId)
                .putString(KEY_ERROR_CODE, code)
                .putString(KEY_ERROR_MESSAGE, message)
                .build()
        )
    }

    /**
     * Any parse error, such as bad JSON or a value getString rejects, drops every header and
     * returns an empty map.
     */
    private fun parseHeaders(json: String?): Map<String, String> {
        if (json.isNullOrBlank()) return emptyMap()
        return try {
            val obj = JSONObject(json)
            buildMap {
                obj.keys().forEach { k -> put(k, obj.getString(k)) }
            }
        } catch (_: Exception) {
            emptyMap()
        }
    }

    /**
     * WorkManager calls this when the work has to run in the foreground, so the upload shows an
     * ongoing notification.
     */
    override suspend fun getForegroundInfo(): ForegroundInfo {
        val text = applicationContext.getString(R.string.notif_uploading)
        return buildForegroundInfo(text)
    }

    /**
     * The channel is created before the notification is built, because the notification refers to
     * its ID.
     */
    private fun buildForegroundInfo(text: String): ForegroundInfo {
        UploadForegroundService.createNotificationChannel(applicationContext)
        val notification = NotificationCompat.Builder(applicationContext, UploadForegroundService.CHANNEL_ID)
            .setContentTitle("Valmerex")
            .setContentText(text)
            .setSmallIcon(android.R.drawable.stat_sys_upload)
            .setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build()
        // On Q and later, the notification is declared with the data-sync foreground service type.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ForegroundInfo(UploadForegroundService.NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        } else {
            ForegroundInfo(UploadForegroundService.NOTIFICATION_ID, notification)
        }
    }

    /**
     * 429 and every code of 500 or above are transient. All other failures are final.
     */
    private fun isRetryableHttp(code: Int): Boolean = code >= 500 || code == 429
}
