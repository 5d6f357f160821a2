package com.dortelix.valmerex

import android.net.ConnectivityManager
import dartside.AppRunner
import dartside.DartSide
import dartside.Reply
import java.io.File
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.ByteString.Companion.toByteString
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AppRunner::class)
class BackgroundUploadTest {
    @get:Rule
    val folder = TemporaryFolder()
    private val channel = BackgroundUploadBridge.METHOD_CHANNEL
    private val dart = DartSide()
    private val server = MockWebServer()
    private val received = mutableMapOf<String, ByteArray>()
    private val answers = mutableMapOf<String, MutableList<Int>>()

    @Before
    fun start() {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val path = request.path!!
                val code = answers[path]?.removeFirstOrNull() ?: 200
                if (code != 200) return MockResponse().setResponseCode(code)
                val body = request.body.readByteArray()
                synchronized(received) { received[path] = body }
                return MockResponse().setHeader("ETag", "\"${body.toByteString().md5().hex()}\"")
            }
        }
        server.start()
        dart.launch()
        dart.listen(BackgroundUploadBridge.EVENT_CHANNEL)
    }

    @After
    fun stop() {
        server.shutdown()
    }

    private fun file(size: Int) = folder.newFile().apply { writeBytes(ByteArray(size) { (it * 31).toByte() }) }

    private fun awaitEvent(type: String): Map<*, *> {
        dart.runUntil(60_000) { dart.events.any { (it.second as Map<*, *>)["type"] == type } }
        return dart.events.map { it.second as Map<*, *> }.first { it["type"] == type }
    }

    private fun etag(bytes: ByteArray) = "\"${bytes.toByteString().md5().hex()}\""

    @Test
    fun singleFileUploadReportsSuccessWithTheServerETag() {
        val upload = file(70_000)
        dart.value(channel, "enqueueSingleFile", mapOf("recordId" to "rec1", "filePath" to upload.path, "presignedUrl" to server.url("/a").toString()))
        val success = awaitEvent("success")
        assertEquals("rec1", success["recordId"])
        assertEquals(etag(upload.readBytes()), success["etag"])
        assertArrayEquals(upload.readBytes(), received["/a"])
    }

    @Test
    fun multipartUploadKeepsAReceiptUntilAcknowledged() {
        val upload = file(150_000)
        val parts = listOf(
            mapOf("partNumber" to 2, "url" to server.url("/p2").toString()),
            mapOf("partNumber" to 1, "url" to server.url("/p1").toString()),
        )
        dart.value(
            channel,
            "enqueueMultipart",
            mapOf("recordId" to "rec2", "filePath" to upload.path, "uploadId" to "u1", "objectKey" to "k1", "totalParts" to 2, "partSize" to 100_000, "parts" to parts),
        )
        val complete = awaitEvent("parts_complete")
        val bytes = upload.readBytes()
        val expected = listOf(
            mapOf("partNumber" to 1, "etag" to etag(bytes.copyOfRange(0, 100_000))),
            mapOf("partNumber" to 2, "etag" to etag(bytes.copyOfRange(100_000, 150_000))),
        )
        assertEquals(expected, complete["parts"])
        assertEquals("u1", complete["uploadId"])

        val receipts = dart.value(channel, "listPendingMultipartCompletes") as List<*>
        assertEquals(listOf("rec2"), receipts.map { (it as Map<*, *>)["recordId"] })
        assertEquals(false, (receipts.single() as Map<*, *>)["multipartCommitted"])
        dart.value(channel, "markMultipartCommitted", mapOf("recordId" to "rec2"))
        assertEquals(true, ((dart.value(channel, "listPendingMultipartCompletes") as List<*>).single() as Map<*, *>)["multipartCommitted"])
        dart.value(channel, "acknowledgePendingComplete", mapOf("recordId" to "rec2"))
        assertEquals(emptyList<Any>(), dart.value(channel, "listPendingMultipartCompletes"))
    }

    @Test
    fun forbiddenPartFailsAndUnavailableServerIsRetried() {
        answers["/p1"] = mutableListOf(403)
        answers["/s"] = mutableListOf(503)
        val upload = file(1_000)
        dart.value(
            channel,
            "enqueueMultipart",
            mapOf("recordId" to "rec3", "filePath" to upload.path, "uploadId" to "u", "objectKey" to "k", "totalParts" to 1, "partSize" to 1_000,
                "parts" to listOf(mapOf("partNumber" to 1, "url" to server.url("/p1").toString()))),
        )
        assertEquals("http_403", awaitEvent("failure")["code"])

        dart.value(channel, "enqueueSingleFile", mapOf("recordId" to "rec4", "filePath" to upload.path, "presignedUrl" to server.url("/s").toString()))
        assertEquals("rec4", awaitEvent("success")["recordId"])
        assertArrayEquals(upload.readBytes(), received["/s"])
    }

    @Test
    fun invalidArgumentsQueuedListingAndCancel() {
        val missing = dart.call(channel, "enqueueSingleFile", mapOf("filePath" to "x", "presignedUrl" to "http://127.0.0.1/"))
        assertEquals("invalid_args", (missing as Reply.Error).code)

        // Without a network the upload stays queued.
        val connectivity = dart.context.getSystemService(ConnectivityManager::class.java)
        shadowOf(connectivity).setActiveNetworkInfo(null)
        shadowOf(connectivity).setDefaultNetworkActive(false)
        dart.value(channel, "enqueueSingleFile", mapOf("recordId" to "rec5", "filePath" to file(10).path, "presignedUrl" to server.url("/q").toString()))
        val active = dart.value(channel, "listActiveTasks") as List<*>
        assertEquals(listOf("rec5" to "pending"), active.map { (it as Map<*, *>)["recordId"] to it["status"] })

        dart.value(channel, "cancel", mapOf("recordId" to "rec5"))
        assertEquals("rec5", awaitEvent("cancelled")["recordId"])
        assertEquals(0, server.requestCount)
    }
}
