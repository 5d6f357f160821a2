/*
 * Drives the audio enhancement channel on generated WAV files and checks the streamed result. It
 * covers output length, chunk and progress callbacks to Dart, pass-through with every stage off,
 * automatic gain on quiet input, argument checks and cancel. The wav helper writes a 16-bit mono
 * file with a standard 44-byte header, and samples reads the data chunk back. enhance calls
 * enhanceStreaming on a fresh output path and returns the reply together with that path. Tests
 * compare input and output samples, so both helpers must use the same format.
 */
package com.dortelix.valmerex.audio_enhance

import dartside.AppRunner
import dartside.DartSide
import dartside.Reply
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.PI
import kotlin.math.sin
import kotlin.math.sqrt
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith

@RunWith(AppRunner::class)
class AudioEnhancePluginTest {
    @get:Rule
    val folder = TemporaryFolder()
    private val channel = "com.dortelix.valmerex/audio_enhance"
    private val dart = DartSide()

    @Before
    fun launch() {
        dart.launch()
    }

    /**
     * The tone is 300 Hz under a 3 Hz envelope that swings between 0.2 and 1.0, so at amplitude
     * 0.3 the peak is about 0.3 * 32767 ≈ 9830.
     */
    private fun wav(seconds: Double, amplitude: Double = 0.3, sampleRate: Int = 16_000): File {
        val samples = (seconds * sampleRate).toInt()
        val buffer = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN)
        // The RIFF size counts everything after its own 8 bytes: 36 header bytes plus the data, so
        // 5 s at 16 kHz gives 36 + 160000.
        buffer.put("RIFF".toByteArray()).putInt(36 + samples * 2).put("WAVEfmt ".toByteArray())
        // The fmt fields are PCM format 1 and one channel, with byte rate sampleRate * 2 and block
        // align 2, since each sample is one 16-bit value.
        buffer.putInt(16).putShort(1).putShort(1).putInt(sampleRate).putInt(sampleRate * 2).putShort(2).putShort(16)
        buffer.put("data".toByteArray()).putInt(samples * 2)
        for (i in 0 until samples) {
            val envelope = 0.6 + 0.4 * sin(2 * PI * 3 * i / sampleRate)
            buffer.putShort((amplitude * 32767 * envelope * sin(2 * PI * 300 * i / sampleRate)).toInt().toShort())
        }
        return folder.newFile().apply { writeBytes(buffer.array()) }
    }

    private fun samples(file: File): ShortArray {
        val bytes = ByteBuffer.wrap(file.readBytes()).order(ByteOrder.LITTLE_ENDIAN)
        var at = 12
        // Starts after the 12-byte RIFF header and hops chunk by chunk, 8 header bytes plus each
        // chunk's size, until it reaches the data chunk.
        while (String(file.readBytes(), at, 4, Charsets.US_ASCII) != "data") at += 8 + bytes.getInt(at + 4)
        val size = bytes.getInt(at + 4)
        return ShortArray(size / 2) { bytes.getShort(at + 8 + 2 * it) }
    }

    private fun enhance(input: File, config: Map<String, Any?> = emptyMap(), chunks: File? = null, jobId: String = "job"): Pair<Reply, File> {
        // A fresh name per call matters, because an output path that already exists is refused
        // with INVALID_ARG.
        val output = File(folder.root, "out-${System.nanoTime()}.wav")
        val arguments = mapOf(
            "jobId" to jobId,
            "inputPath" to input.path,
            "outputPath" to output.path,
            "chunkDirectory" to chunks?.path,
            "config" to config,
        )
        return dart.call(channel, "enhanceStreaming", arguments) to output
    }

    @Test
    fun enhanceStreamingWritesTheWholeOutputInChunksWithProgress() {
        val input = wav(5.0)
        val (reply, output) = enhance(input, chunks = folder.newFolder("chunks"))
        assertEquals(Reply.Success(true), reply)
        // 5 s at 16 kHz is 80000 samples.
        assertEquals(80_000, samples(output).size)

        val chunks = dart.dartCalls.filter { it.second == "streamChunk" }.map { it.third as Map<*, *> }
        // The first chunk holds 32000 samples, two seconds at 16 kHz.
        assertEquals(32_000, chunks.first()["sampleCount"])
        var next = 0L
        for (chunk in chunks) {
            // Chunks must be contiguous: each starts where the previous one ended, and together
            // they cover all 80000 samples.
            assertEquals(next, (chunk["startSample"] as Number).toLong())
            next += (chunk["sampleCount"] as Number).toLong()
            assertTrue(File(chunk["path"] as String).isFile)
        }
        assertEquals(80_000L, next)
        val progress = dart.dartCalls.filter { it.second == "streamProgress" }.map { ((it.third as Map<*, *>)["progress"] as Number).toDouble() }
        // Progress never goes back and ends exactly at 1.0.
        assertEquals(progress.sorted(), progress)
        assertEquals(1.0, progress.last(), 1e-9)
    }

    @Test
    fun withEveryStageOffOneAndTwoSegmentsComeBackAsTheInputOnBothEngines() {
        // The placeholder models pass the spectrum through, so the output must be the input.
        val off = mapOf("webrtc_agc_enabled" to false, "compressor_ratio" to 1, "shelf_gain_db" to 0, "max_active_workers" to 2)
        // The 4 s input runs on one engine and the 45 s input on both, and each run gets its own
        // job id.
        for ((seconds, engine) in listOf(4.0 to "onnx", 45.0 to "onnx", 45.0 to "mnn")) {
            val input = wav(seconds)
            val (reply, output) = enhance(input, off + ("inference_engine" to engine), jobId = "$engine-$seconds")
            assertEquals(engine, Reply.Success(true), reply)
            val expected = samples(input)
            val actual = samples(output)
            assertEquals(engine, expected.size, actual.size)
            // Finds the sample with the largest difference, from the second sample on, so a
            // failure message can show it; a difference of up to 4 is allowed.
            val worst = (1 until expected.size).maxBy { kotlin.math.abs(actual[it] - expected[it]) }
            assertTrue("$engine ${seconds}s: sample $worst is ${actual[worst]}, not ${expected[worst]}", kotlin.math.abs(actual[worst] - expected[worst]) <= 4)
        }
    }

    @Test
    fun webRtcAgcRaisesAQuietInput() {
        val input = wav(3.0, amplitude = 0.01)
        // Root mean square of all samples in the file.
        fun rms(file: File) = samples(file).let { s -> sqrt(s.sumOf { it.toDouble() * it } / s.size) }
        val plain = enhance(input, mapOf("webrtc_agc_enabled" to false), jobId = "plain").second
        val agc = enhance(input, mapOf("webrtc_agc_enabled" to true), jobId = "agc").second
        // At amplitude 0.01 the peak is near 330, so the AGC run must reach more than twice the
        // RMS of the run without it.
        assertTrue("agc ${rms(agc)} vs ${rms(plain)}", rms(agc) > 2 * rms(plain))
    }

    @Test
    fun invalidArgumentsAndCancel() {
        fun code(reply: Reply) = (reply as Reply.Error).code
        // Rejected with INVALID_ARG: a 44.1 kHz input, an existing output file, a compressor ratio
        // of 0, a missing job id, and a cancel without one.
        assertEquals("INVALID_ARG", code(enhance(wav(1.0, sampleRate = 44_100)).first))
        val existing = folder.newFile("existing.wav")
        val arguments = mapOf("jobId" to "x", "inputPath" to wav(1.0).path, "outputPath" to existing.path, "config" to emptyMap<String, Any>())
        assertEquals("INVALID_ARG", code(dart.call(channel, "enhanceStreaming", arguments)))
        assertEquals("INVALID_ARG", code(enhance(wav(1.0), mapOf("compressor_ratio" to 0.0)).first))
        assertEquals("INVALID_ARG", code(dart.call(channel, "enhanceStreaming", arguments - "jobId")))
        assertEquals("INVALID_ARG", code(dart.call(channel, "cancelStreaming", emptyMap<String, Any>())))

        // A cancel while the job runs answers true, and the job then answers false.
        val output = File(folder.root, "cancelled.wav")
        // A 60 s input keeps the job running long enough for the cancel below to find it.
        val job = dart.send(
            channel,
            "enhanceStreaming",
            mapOf("jobId" to "long", "inputPath" to wav(60.0).path, "outputPath" to output.path, "config" to emptyMap<String, Any>()),
        )
        assertEquals(Reply.Success(true), dart.call(channel, "cancelStreaming", mapOf("jobId" to "long")))
        dart.runUntil(60_000) { job() != null }
        assertEquals(Reply.Success(false), job())

        // Support, version and thermal state are checked only for a successful reply.
        assertEquals(Reply.Success(true), dart.call(channel, "isSupported"))
        assertNotNull(dart.value(channel, "version"))
        assertTrue(dart.call(channel, "currentThermalState") is Reply.Success)
    }
}
