/*
 * Runs execute over a list of items on a bounded thread pool and hands every result to consume
 * strictly in list order, along with how long the caller waited for it. The calling thread
 * computes the first item itself while the pool works ahead on the rest, then drains the futures
 * one by one. A shared cancelled flag and firstFailure reference let the caller and the workers
 * settle on one failure: the first side to fail records its error and calls cancel once, and run
 * rethrows that recorded error after the pool has stopped.
 */
package com.dortelix.valmerex.audio_enhance.streaming

import java.util.concurrent.Callable
import java.util.concurrent.CancellationException
import java.util.concurrent.ExecutionException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Future
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

object OrderedSegmentScheduler {
    fun <Item, Value> run(
        items: List<Item>,
        maxActiveWorkers: Int,
        cancel: () -> Unit,
        threadFactory: ThreadFactory = ThreadFactory(::Thread),
        execute: (Item) -> Value,
        consume: (Item, Value, Long) -> Unit
    ) {
        require(items.isNotEmpty()) { "\u5206\u6bb5\u8c03\u5ea6\u4e0d\u80fd\u4e3a\u7a7a" }
        require(maxActiveWorkers >= 1) { "\u603b\u5de5\u4f5c\u6570\u5fc5\u987b\u81f3\u5c11\u4e3a\u4e00" }
        // With a single worker or a single item, everything runs on the caller in order with zero
        // wait time, and any failure from execute or consume calls cancel once and is rethrown
        // unchanged.
        if (maxActiveWorkers == 1 || items.size == 1) {
            try {
                items.forEach { item -> consume(item, execute(item), 0L) }
            } catch (error: Throwable) {
                cancel()
                throw error
            }
            return
        }

        val cancelled = AtomicBoolean(false)
        val firstFailure = AtomicReference<Throwable?>(null)
        // For example, maxActiveWorkers 4 with 10 items gives workerCount 4. Because the queue
        // below is unbounded, ThreadPoolExecutor never grows past its core size by itself, so the
        // fourth thread appears only when corePoolSize is raised later.
        val workerCount = minOf(maxActiveWorkers, items.size)
        // The first item runs on the calling thread, so one core thread is held back until it is done.
        val executor =
            ThreadPoolExecutor(
                workerCount - 1,
                workerCount,
                0L,
                TimeUnit.MILLISECONDS,
                LinkedBlockingQueue<Runnable>(),
                threadFactory
            )
        val futures = ArrayList<Future<Value>>(items.size - 1)

        try {
            // All other items are submitted before the first item runs, so workers start on them
            // while the caller is busy; futures[i] belongs to items[i + 1].
            for (item in items.drop(1)) {
                futures +=
                    executor.submit(
                        Callable {
                            // Tasks still queued after a failure skip execute; their futures then
                            // hold a CancellationException, which is never recorded as
                            // firstFailure.
                            if (cancelled.get()) {
                                throw CancellationException("\u5206\u6bb5\u8c03\u5ea6\u5df2\u53d6\u6d88")
                            }
                            try {
                                execute(item)
                            } catch (error: Throwable) {
                                firstFailure.compareAndSet(null, error)
                                if (cancelled.compareAndSet(false, true)) cancel()
                                throw error
                            }
                        }
                    )
            }

            val firstValue =
                try {
                    execute(items.first())
                } catch (error: Throwable) {
                    firstFailure.compareAndSet(null, error)
                    if (cancelled.compareAndSet(false, true)) cancel()
                    // A worker may already have failed, and its recorded error wins over this one,
                    // so run reports the first failure recorded.
                    throw firstFailure.get() ?: error
                }
            consume(items.first(), firstValue, 0L)
            // The pool gets its last thread only after the first result has been consumed, which
            // brings active work back up to workerCount.
            if (!cancelled.get()) executor.corePoolSize = workerCount

            // Results are consumed in item order, with the time spent waiting on each one.
            futures.forEachIndexed { index, future ->
                val waitStarted = System.nanoTime()
                val value = await(future)
                val waitedNanos = System.nanoTime() - waitStarted
                consume(items[index + 1], value, waitedNanos)
            }
        } catch (error: Throwable) {
            try {
                // Errors from consume or await also land here, and a CancellationException from a
                // skipped task is replaced by the failure that caused the skipping.
                firstFailure.compareAndSet(null, error)
                if (cancelled.compareAndSet(false, true)) cancel()
                throw firstFailure.get() ?: error
            } finally {
                if (cancelled.compareAndSet(false, true)) cancel()
                // Teardown runs while the error is rethrown: pending futures are cancelled with
                // interrupts, and run returns only after every pool thread has stopped.
                futures.forEach { future -> future.cancel(true) }
                executor.shutdownNow()
                awaitTermination(executor)
            }
        }
        // On success every future is done, and an orderly shutdown still waits for the pool
        // threads to exit before returning.
        executor.shutdown()
        awaitTermination(executor)
    }

    /**
     * Unwraps ExecutionException so the caller sees the task's own exception; a cancelled future
     * throws CancellationException straight from get.
     */
    private fun <Value> await(future: Future<Value>): Value =
        try {
            future.get()
        } catch (error: ExecutionException) {
            throw error.cause ?: error
        }

    /**
     * Waits for termination whatever interrupts arrive, polling once a second, then restores the
     * interrupt flag so the caller still sees it.
     */
    private fun awaitTermination(executor: ExecutorService) {
        var interrupted = false
        while (!executor.isTerminated) {
            try {
                executor.awaitTermination(1, TimeUnit.SECONDS)
            } catch (_: InterruptedException) {
                interrupted = true
            }
        }
        if (interrupted) Thread.currentThread().interrupt()
    }
}
