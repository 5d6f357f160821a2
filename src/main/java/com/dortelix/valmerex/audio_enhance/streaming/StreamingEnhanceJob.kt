/*
 * Tracks one streaming job's cancellation and a thermal pause gate that several threads share.
 * cancel and setThermalPaused both signal the condition under the lock, so threads blocked in
 * waitUntilRunnable wake up and check again; checkActive turns cancellation or thread interruption
 * into a CancellationException.
 */
package com.dortelix.valmerex.audio_enhance.streaming

import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

class StreamingEnhanceJob(val id: String) {
    private val cancelled = AtomicBoolean(false)
    private val thermalLock = ReentrantLock()
    private val runnable = thermalLock.newCondition()
    private var thermalPaused = false

    fun cancel() {
        cancelled.set(true)
        thermalLock.withLock { runnable.signalAll() }
    }

    val isCancelled: Boolean
        get() = cancelled.get()

    fun checkActive() {
        if (cancelled.get() || Thread.currentThread().isInterrupted) {
            throw CancellationException("\u6d41\u5f0f\u589e\u5f3a\u5df2\u53d6\u6d88")
        }
    }

    fun setThermalPaused(paused: Boolean) {
        thermalLock.withLock {
            thermalPaused = paused
            runnable.signalAll()
        }
    }

    fun waitUntilRunnable() {
        thermalLock.lockInterruptibly()
        try {
            // Cancellation ends the wait even while paused, and checkActive then throws; an
            // interrupt instead throws InterruptedException from lockInterruptibly or await.
            while (thermalPaused && !cancelled.get()) runnable.await()
            checkActive()
        } finally {
            thermalLock.unlock()
        }
    }
}
