/*
 * Coordinates one audio capture source between a controlling thread and a single reader thread
 * under one monitor. start, pause, resume and stop drive the capture callbacks and bump a
 * generation counter. readAndEncode reads a chunk outside the lock and hands it to the encoder
 * only after checking the state again. resume, readAndEncode and capturedBytes use wait/notifyAll
 * to block until an in-flight read or a pause ends, and later reads and byte queries rethrow any
 * stored failure.
 */
package com.selrinor.record.record.recorder

class AudioCaptureSession(
  private val startCapture: () -> Unit,
  private val stopCapture: () -> Unit,
  private val readCapture: () -> ByteArray?,
  private val encode: (ByteArray) -> Unit,
  private val onRecord: () -> Unit,
  private val onPause: () -> Unit
) {
  private val lock = Object()
  /**
   * Incremented on every pause, resume and stop, so a read that started before the change can tell
   * that its error is stale.
   */
  private var generation = 0L
  private var active = false
  private var paused = false
  private var reading = false
  private var submittedBytes = 0L
  private var hasSample = false
  private var failure: Exception? = null

  fun start() {
    synchronized(lock) {
      startCapture()
      active = true
      onRecord()
    }
  }

  fun pause() {
    synchronized(lock) {
      if (!active || paused) return

      generation += 1
      paused = true
      hasSample = false
      try {
        stopCapture()
      } catch (e: Exception) {
        fail(e)
        throw e
      }
      onPause()
    }
  }

  fun resume() {
    synchronized(lock) {
      if (!active || !paused) return

      // Waits for an in-flight read to finish before restarting capture. The state is checked
      // again after waking because a stop or failure may have happened meanwhile.
      while (reading && active) lock.wait()
      if (!active || !paused) return

      startCapture()
      generation += 1
      paused = false
      hasSample = false
      onRecord()
      lock.notifyAll()
    }
  }

  fun stop() {
    synchronized(lock) {
      if (!active) return

      generation += 1
      active = false
      paused = false
      hasSample = false
      try {
        stopCapture()
      } catch (e: Exception) {
        failure = e
        throw e
      } finally {
        lock.notifyAll()
      }
    }
  }

  fun close(release: () -> Unit) {
    synchronized(lock) {
      try {
        stop()
      } finally {
        release()
      }
    }
  }

  fun readAndEncode(): Boolean {
    val readGeneration = synchronized(lock) {
      while (active && paused) lock.wait()
      failure?.let { throw it }
      if (!active) return false
      // Only one reader is allowed at a time, so a concurrent second caller gets an
      // IllegalStateException.
      check(!reading)
      reading = true
      generation
    }

    // The read happens outside the lock; a read error is only raised when the
    // session was not paused or stopped in the meantime.
    var output: ByteArray?
    var readError: Exception?
    try {
      output = readCapture()
      readError = null
    } catch (e: Exception) {
      output = null
      readError = e
    }

    return synchronized(lock) {
      try {
        // A read that began at generation 3 and failed after pause raised it to 4 has its error
        // dropped and returns normally.
        if (active && !paused && generation == readGeneration && readError != null) throw readError
        failure?.let { throw it }
        if (readError == null && output != null && output.isNotEmpty()) {
          encode(output)
          submittedBytes += output.size
          // amplitude returns -160.0 until a chunk has been encoded since the latest start or
          // resume.
          hasSample = active && !paused
        }
        active
      } finally {
        reading = false
        lock.notifyAll()
      }
    }
  }

  fun capturedBytes(): Long = synchronized(lock) {
    // Waits only while a read is running during a pause or stop, so the count includes that last
    // chunk.
    while (reading && (!active || paused)) lock.wait()
    failure?.let { throw it }
    submittedBytes
  }

  fun isRecording(): Boolean = synchronized(lock) {
    active
  }

  fun isPaused(): Boolean = synchronized(lock) {
    active && paused
  }

  fun amplitude(readAmplitude: () -> Double): Double = synchronized(lock) {
    if (!active || paused || !hasSample) return -160.0
    readAmplitude()
  }

  private fun fail(error: Exception) {
    failure = error
    active = false
    paused = false
    lock.notifyAll()
  }

}
