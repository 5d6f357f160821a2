/*
 * Watches the device thermal status on API 29 and later through a listener and a 30-second poll on
 * the main looper. When enabled, it pauses the job at SEVERE or above and resumes only after a
 * below-SEVERE status has held for 5 seconds. Every status passes through update under lock, and
 * each change bumps a generation counter so that a queued resume is ignored unless it still
 * matches. onState receives the paused flag and the status, or null when the status is unknown.
 * close stops polling, cancels recovery, unregisters the listener and clears the pause.
 */
package com.dortelix.valmerex.audio_enhance.streaming

import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import java.io.Closeable

class StreamingThermalMonitor(
    context: Context,
    private val job: StreamingEnhanceJob,
    private val enabled: Boolean,
    private val onState: (Boolean, Int?) -> Unit,
) : Closeable {
    // lock 保护监听回调、定时采样、延迟恢复与关闭之间共享的状态
    private val lock = Any()
    /**
     * Both the periodic poll and the delayed recovery runnables are posted to this main-looper
     * handler.
     */
    private val handler = Handler(Looper.getMainLooper())
    private val power = context.getSystemService(Context.POWER_SERVICE) as? PowerManager
    private val recoveryDelayMs = 5_000L
    private val samplingIntervalMs = 30_000L

    private var listener: PowerManager.OnThermalStatusChangedListener? = null
    private var resume: Runnable? = null
    private val sample = Runnable { sampleCurrentState() }
    private var recoveryGeneration = 0L
    private var lastState: Int? = null
    private var paused = false
    private var closed = false

    init {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && power != null) {
            val listener = PowerManager.OnThermalStatusChangedListener { status ->
                update(status)
            }
            try {
                power.addThermalStatusListener(context.mainExecutor, listener)
                this.listener = listener
                // 初始化当前状态
                val currentStatus = power.currentThermalStatus
                // Reads the status right away so onState gets an initial report without waiting
                // for a change.
                update(currentStatus)
            } catch (_: RuntimeException) {
                // 注册失败时报告未暂停且无温控状态
                onState(false, null)
            }
        } else {
            onState(false, null)
        }


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && power != null) {
            // The first poll runs 30 s after construction; no polling happens below API 29 or when
            // PowerManager is unavailable.
            handler.postDelayed(sample, samplingIntervalMs)
        }
    }

    // 定期主动读取当前温控状态，并安排下一次采样
    private fun sampleCurrentState() {
        val status = try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                power?.currentThermalStatus
            } else {
                null
            }
        } catch (_: RuntimeException) {
            null
        }

        if (status != null) {
            update(status)
        } else {
            synchronized(lock) {
                if (!closed) {
                    // When the status cannot be read, the current paused flag is reported with a
                    // null status and the pause is left unchanged.
                    onState(paused, null)
                }
            }
        }

        synchronized(lock) {
            if (!closed) {
                // The rescheduling is checked under lock, so once close has set closed and removed
                // the callback, no new poll is posted.
                handler.postDelayed(sample, samplingIntervalMs)
            }
        }
    }

    private fun update(status: Int) {
        synchronized(lock) {
            if (closed) {
                return
            }
            // A repeated status does not restart the recovery timer, so steady below-SEVERE
            // reports let a pending resume fire.
            if (lastState == status) {
                // 状态未变化，只重复报告当前状态
                onState(paused, status)
                return
            }
            lastState = status
            // 使之前排队的恢复回调失效
            recoveryGeneration += 1
            // 清掉上一条待恢复的回调
            resume?.let(handler::removeCallbacks)
            resume = null

            // SEVERE or higher pauses only when enabled. A drop below SEVERE while paused
            // schedules recovery 5 s later, and a rise back within that window bumps the
            // generation and cancels it.
            if (enabled && status >= PowerManager.THERMAL_STATUS_SEVERE) {
                paused = true
                job.setThermalPaused(true)
            } else if (paused) {
                val generation = recoveryGeneration
                val runnable = Runnable { recover(generation) }
                resume = runnable
                handler.postDelayed(runnable, recoveryDelayMs)
            }
            onState(paused, status)
        }
    }

    private fun recover(generation: Long) {
        // 已关闭或恢复代次已过期时跳过
        synchronized(lock) {
            // The generation check also covers a runnable that was already dequeued before
            // removeCallbacks ran.
            if (closed || generation != recoveryGeneration) {
                return
            }

            // lastState is checked again so that resume happens only if the latest status is still
            // below SEVERE.
            lastState?.let { status ->
                if (status < PowerManager.THERMAL_STATUS_SEVERE) {
                    resume = null
                    paused = false
                    job.setThermalPaused(false)
                    onState(false, status)
                }
            }
        }
    }

    override fun close() {
        val listener = synchronized(lock) {
            // 关闭后清掉恢复回调与定时采样，并解除任务的温控暂停。
            closed = true
            recoveryGeneration += 1
            resume?.let(handler::removeCallbacks)
            resume = null
            handler.removeCallbacks(sample)
            // The job is unpaused unconditionally, even if this monitor never paused it.
            job.setThermalPaused(false)
            this.listener.also { this.listener = null }
        }
        // Unregistering happens outside the lock; failures are swallowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && listener != null) {
            try {
                power?.removeThermalStatusListener(listener)
            } catch (_: RuntimeException) {
                // 注销监听失败时忽略。
            }
        }
    }
}
