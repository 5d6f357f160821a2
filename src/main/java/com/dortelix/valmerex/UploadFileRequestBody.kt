/*
 * Streams a file as an OkHttp request body in 64 KiB chunks. It checks isStopped before each read
 * and aborts with an IOException when that returns true. onProgress receives (0, length) first,
 * then throttled intermediate updates, then a final call after the sink is flushed.
 */
package com.dortelix.valmerex

import java.io.File
import java.io.IOException
import okhttp3.MediaType
import okhttp3.RequestBody
import okio.BufferedSink

class UploadFileRequestBody(
    private val file: File,
    private val mediaType: MediaType,
    private val isStopped: () -> Boolean,
    private val onProgress: (sentBytes: Long, totalBytes: Long) -> Unit,
    private val nowNanos: () -> Long = System::nanoTime,
) : RequestBody() {

    override fun contentType(): MediaType = mediaType

    override fun contentLength(): Long = file.length()

    override fun writeTo(sink: BufferedSink) {
        val length = contentLength()
        var sentBytes = 0L
        var lastProgressAtNanos = nowNanos()

        onProgress(0L, length)
        file.inputStream().use { input ->
            val buffer = ByteArray(64 * 1024)
            while (true) {
                if (isStopped()) throw IOException("Worker stopped")
                val read = input.read(buffer)
                if (read < 0) break
                sink.write(buffer, 0, read)
                sentBytes += read.toLong()

                // Intermediate progress is throttled to at most every 250 ms.
                val nowAtNanos = nowNanos()
                // Example, assuming full reads: for a 1,048,576-byte file where 250 ms first
                // elapse after the third read, the update (196608, 1048576) is emitted then. The
                // last chunk never emits here because sentBytes equals length, so the final call
                // after the loop reports it.
                val shouldEmitProgress =
                    sentBytes < length &&
                        (nowAtNanos - lastProgressAtNanos) >= 250_000_000L
                if (shouldEmitProgress) {
                    onProgress(sentBytes, length)
                    lastProgressAtNanos = nowAtNanos
                }
            }
        }
        sink.flush()
        onProgress(sentBytes, length)
    }
}
