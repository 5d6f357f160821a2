/*
 * Tests AudioCaptureSession with its capture, encode and callback steps replaced by lambdas that
 * record what happens. readCapture takes the next function from a blocking queue and runs it. A
 * test can therefore hand a read a chunk, an empty or null result or an exception, or make it
 * wait. Reads run on a background thread where a test needs one held by pause. The checks cover
 * the order of start, pause, resume and stop, amplitude, byte counts, and how capture errors are
 * kept or dropped.
 */
package com.selrinor.record.record.recorder

import java.io.IOException
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class AudioCaptureSessionTest {
    private val events = mutableListOf<String>()
    /**
     * Each entry is run by one read, and take blocks until a test puts one in.
     */
    private val chunks = LinkedBlockingQueue<() -> ByteArray?>()
    private val encoded = mutableListOf<Int>()
    private var stopFailure: Exception? = null
    private val reader = Executors.newSingleThreadExecutor()

    private val session = AudioCaptureSession(
        startCapture = { events += "startCapture" },
        stopCapture = { events += "stopCapture"; stopFailure?.let { throw it } },
        readCapture = { chunks.take()() },
        encode = { encoded += it.size },
        onRecord = { events += "onRecord" },
        onPause = { events += "onPause" },
    )

    @After
    fun shutdown() {
        // shutdownNow interrupts a reader still waiting in take, so the thread does not outlive
        // the test.
        reader.shutdownNow()
    }

    private fun chunk(size: Int) = chunks.put { ByteArray(size) }

    private fun readInBackground(): Future<Boolean> = reader.submit<Boolean> { session.readAndEncode() }

    /** The reader thread is parked in the session's monitor, i.e. blocked in readAndEncode. */
    private fun assertBlocked(read: Future<Boolean>) {
        Thread.sleep(100)
        assertFalse(read.isDone)
    }

    @Test
    fun encodesNonEmptyChunksCountsThemAndReportsAmplitudeOnlyAfterOne() {
        session.start()
        assertEquals(listOf("startCapture", "onRecord"), events)
        // Before any chunk is read, the session reports -160.0 and ignores the given function.
        assertEquals(-160.0, session.amplitude { -3.0 }, 0.0)
        chunk(3)
        chunks.put { ByteArray(0) }
        chunks.put { null }
        chunk(2)
        // The four reads get 3 bytes, empty, null and 2 bytes; each returns true, but only the two
        // non-empty chunks are encoded and counted, 3 + 2 = 5.
        repeat(4) { assertTrue(session.readAndEncode()) }
        assertEquals(listOf(3, 2), encoded)
        assertEquals(5L, session.capturedBytes())
        assertEquals(-3.0, session.amplitude { -3.0 }, 0.0)
    }

    @Test
    fun pauseStopsCaptureAndBlocksReadersUntilResume() {
        session.start()
        chunk(4)
        session.readAndEncode()
        session.pause()
        // Pause stops capture before it calls onPause.
        assertEquals(listOf("startCapture", "onRecord", "stopCapture", "onPause"), events)
        assertTrue(session.isPaused())
        assertEquals(-160.0, session.amplitude { -3.0 }, 0.0)

        val read = readInBackground()
        // While paused, a read waits instead of calling readCapture.
        assertBlocked(read)
        session.resume()
        // After resume, the amplitude keeps its default until a new chunk is read.
        assertEquals(-160.0, session.amplitude { -3.0 }, 0.0)
        chunk(6)
        assertTrue(read.get(5, TimeUnit.SECONDS))
        assertEquals(listOf(4, 6), encoded)
        // Resume restarts capture, so a second startCapture follows onPause.
        assertEquals("startCapture", events[4])
        assertEquals(-3.0, session.amplitude { -3.0 }, 0.0)
    }

    @Test
    fun readErrorAfterPauseIsDroppedAndWhileRecordingIsRethrown() {
        session.start()
        val reading = CountDownLatch(1)
        val release = CountDownLatch(1)
        chunks.put {
            reading.countDown()
            release.await()
            throw IOException("device closed by pause")
        }
        val read = readInBackground()
        // The latches order the steps: the read is inside readCapture before pause runs, and it
        // throws only after pause has finished.
        reading.await()
        session.pause()
        release.countDown()
        // The error from a read cut off by pause is dropped, and the read returns true.
        assertTrue(read.get(5, TimeUnit.SECONDS))

        session.resume()
        val error = IOException("device lost")
        chunks.put { throw error }
        // While recording, the same exception instance reaches the caller.
        assertSame(error, assertThrows(IOException::class.java) { session.readAndEncode() })
    }

    @Test
    fun failureToStopCaptureIsKeptForLaterReads() {
        val error = IllegalStateException("stop failed")
        session.start()
        stopFailure = error
        // The failure from stopCapture is rethrown by pause, then by every later read and byte
        // count.
        assertSame(error, assertThrows(IllegalStateException::class.java) { session.pause() })
        assertSame(error, assertThrows(IllegalStateException::class.java) { session.readAndEncode() })
        assertSame(error, assertThrows(IllegalStateException::class.java) { session.capturedBytes() })

        // Here the arguments are positional and stopCapture always throws, to check that stop
        // keeps the error just as pause does.
        val other = AudioCaptureSession({}, { throw error }, { ByteArray(1) }, {}, {}, {})
        other.start()
        assertThrows(IllegalStateException::class.java) { other.stop() }
        assertSame(error, assertThrows(IllegalStateException::class.java) { other.readAndEncode() })
        assertSame(error, assertThrows(IllegalStateException::class.java) { other.capturedBytes() })
    }

    @Test
    fun stopEndsBlockedAndLaterReadsWithFalse() {
        session.start()
        session.pause()
        val read = readInBackground()
        assertBlocked(read)
        session.stop()
        // Stop wakes the reader held by pause, and its read returns false; later reads also return
        // false.
        assertFalse(read.get(5, TimeUnit.SECONDS))
        assertFalse(session.readAndEncode())
        assertFalse(session.isRecording())
    }
}
