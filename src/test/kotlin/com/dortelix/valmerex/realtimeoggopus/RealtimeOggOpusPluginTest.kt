/*
 * Feeds 16-bit PCM through the real-time Ogg Opus channel and parses the returned bytes as Ogg
 * pages to check the stream. start returns the header pages, each encode returns whatever pages
 * are ready, and finish returns the rest; the test joins them in that order. The checks cover the
 * OpusHead and OpusTags pages, the end-of-stream flag and the last granule position. They also
 * cover what happens when encode comes before start or when start comes twice.
 */
package com.dortelix.valmerex.realtimeoggopus

import dartside.AppRunner
import dartside.DartSide
import dartside.Reply
import java.io.ByteArrayOutputStream
import kotlin.math.PI
import kotlin.math.sin
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AppRunner::class)
class RealtimeOggOpusPluginTest {
    private val channel = "com.dortelix.valmerex/realtime_ogg_opus"
    private val dart = DartSide()

    @Before
    fun launch() {
        dart.launch()
    }

    private class Page(val headerType: Int, val granule: Long, val payload: ByteArray)

    private fun pages(stream: ByteArray): List<Page> {
        val pages = mutableListOf<Page>()
        var at = 0
        while (at < stream.size) {
            assertArrayEquals("OggS".toByteArray(), stream.copyOfRange(at, at + 4))
            // The granule position is 8 little-endian bytes at offset 6 of the page header.
            val granule = (0 until 8).fold(0L) { acc, i -> acc or ((stream[at + 6 + i].toLong() and 0xFF) shl (8 * i)) }
            val segments = stream[at + 26].toInt() and 0xFF
            // The segment count at offset 26 is followed by that many lacing bytes, and their sum
            // is the body size.
            val bodySize = (0 until segments).sumOf { stream[at + 27 + it].toInt() and 0xFF }
            val bodyStart = at + 27 + segments
            pages += Page(stream[at + 5].toInt(), granule, stream.copyOfRange(bodyStart, bodyStart + bodySize))
            at = bodyStart + bodySize
        }
        return pages
    }

    private fun sinePcm(samples: Int): ByteArray {
        val pcm = ByteArray(samples * 2)
        for (i in 0 until samples) {
            // A 440 Hz tone at amplitude 12000, written low byte first.
            val v = (sin(2 * PI * 440 * i / 16_000) * 12_000).toInt()
            pcm[2 * i] = v.toByte()
            pcm[2 * i + 1] = (v shr 8).toByte()
        }
        return pcm
    }

    @Test
    fun oneSecondOfSineInUnevenChunksIsAValidOggOpusStream() {
        val out = ByteArrayOutputStream()
        out.write(dart.value(channel, "start", mapOf("sampleRate" to 16_000, "channels" to 1, "bitRate" to 24_000)) as ByteArray)
        val pcm = sinePcm(16_000)
        var at = 0
        var pagesBeforeFinish = 0
        // Chunk sizes grow as 1001, 3001, 5001 bytes and so on, and the last one is cut at the end
        // of the 32000-byte buffer. Odd sizes split samples across calls.
        for (size in generateSequence(1001) { it + 2000 }) {
            if (at >= pcm.size) break
            val end = minOf(pcm.size, at + size)
            val encoded = dart.value(channel, "encode", mapOf("pcm" to pcm.copyOfRange(at, end))) as ByteArray
            // Sums the bytes returned by encode; the sum must be above zero, so pages come out
            // while audio is still arriving.
            pagesBeforeFinish += encoded.size
            out.write(encoded)
            at = end
        }
        assertTrue("pages follow the audio, not only the finish", pagesBeforeFinish > 0)
        out.write(dart.value(channel, "finish") as ByteArray)

        val pages = pages(out.toByteArray())
        val head = pages.first().payload
        assertArrayEquals("OpusHead".toByteArray(), head.copyOfRange(0, 8))
        assertArrayEquals("OpusTags".toByteArray(), pages[1].payload.copyOfRange(0, 8))
        val preSkip = (head[10].toInt() and 0xFF) or ((head[11].toInt() and 0xFF) shl 8)
        // Header type bit 4 marks the end of the stream.
        assertEquals(4, pages.last().headerType and 4)
        // Opus granules count at 48 kHz, so one second of 16 kHz input ends at pre-skip plus
        // 48000; this also shows that no byte of the odd-sized chunks was lost.
        assertEquals(preSkip + 48_000L, pages.last().granule)
    }

    @Test
    fun encoderStateRules() {
        // encode before any start is an error, while abort with nothing running still succeeds
        // with null.
        val encodeFirst = dart.call(channel, "encode", mapOf("pcm" to ByteArray(320)))
        assertEquals("ENCODER_FAILED", (encodeFirst as Reply.Error).code)
        assertEquals(Reply.Success(null), dart.call(channel, "abort"))

        val args = mapOf("sampleRate" to 16_000, "channels" to 1, "bitRate" to 24_000)
        dart.value(channel, "start", args)
        dart.value(channel, "encode", mapOf("pcm" to sinePcm(8_000)))
        // A second start replaces the first encoder: its stream ends after only what follows.
        val out = ByteArrayOutputStream()
        out.write(dart.value(channel, "start", args) as ByteArray)
        out.write(dart.value(channel, "encode", mapOf("pcm" to sinePcm(16_000))) as ByteArray)
        out.write(dart.value(channel, "finish") as ByteArray)
        val pages = pages(out.toByteArray())
        val head = pages.first().payload
        val preSkip = (head[10].toInt() and 0xFF) or ((head[11].toInt() and 0xFF) shl 8)
        // The 8000 samples sent to the first encoder are not counted; only the 16000 samples after
        // the second start reach the final granule.
        assertEquals(preSkip + 48_000L, pages.last().granule)
    }
}
