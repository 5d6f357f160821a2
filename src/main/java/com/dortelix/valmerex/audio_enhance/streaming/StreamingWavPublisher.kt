/*
 * Writes enhanced samples in order into a .part WAV preallocated for totalSamples. When a
 * directory is given, it also slices the same stream into chunk WAVs of 32000 samples and then
 * 1920000 each, reporting every chunk through onChunk. The required order is repeated write calls
 * until written equals totalSamples, then finish, which publishes any partial last chunk, closes
 * the writer and renames .part onto output. close then deletes .part unless finish succeeded. The
 * job is checked for being active before writes, chunk publication and the commit.
 */
package com.dortelix.valmerex.audio_enhance.streaming

import com.dortelix.valmerex.audio_enhance.io.WavRandomWriter
import java.io.Closeable
import java.io.File

class StreamingWavPublisher(
    /** 当前增强会话；在写入和文件提交前检查生命周期，并提供分块的 id。 */
    private val job: StreamingEnhanceJob,
    /** 最终单文件增强输出；以 .part 暂存，成功后重命名为该名称。 */
    private val output: File,
    /** 可选的分块目录；chunk_*.wav 都在这里生成。 */
    private val directory: File?,
    /** 最终期望样本数，会在构造时校验。 */
    private val totalSamples: Long,
    /** 每个分块文件写完后回调给上层。 */
    private val onChunk: (StreamingAudioChunk) -> Unit,
) : Closeable {
    // 最终输出先写入同目录的 .part 文件，完成后再重命名
    private val part = File(output.path + ".part")

    // 分块缓冲,第一块是 32000(2s)，后面是 1920000 (120s)
    private val block: FloatArray? = if (directory != null) {
        FloatArray(
            FOLLOWING_CHUNK_SAMPLES
        )
    } else {
        null
    }

    init {
        require(totalSamples > 0)
        // Refuses to start if output or a leftover .part already exists.
        if (output.exists() || part.exists()) {
            throw IllegalArgumentException("增强输出已存在，拒绝覆盖")
        }
        if (directory != null && !directory.isDirectory && !directory.mkdirs()) {
            throw IllegalArgumentException("无法创建增强片段目录")
        }
    }

    // 已写入最终文件的样本数
    private var written = 0L

    // 已发布分块的累计样本数
    private var published = 0L

    // 当前缓冲未提交的待提交样本数
    private var fill = 0

    // 当前分块文件索引
    private var index = 0

    // 最终文件已成功提交
    private var completed = false

    // 提前预分配定长整体文件，失败时删除 .part
    private val finalWriter = try {
        // Runs after the init checks. A failure in preallocation or in creating the writer deletes
        // only the .part created here, then rethrows.
        val preallocated = WavRandomWriter.createAndPreallocate(part, totalSamples)
        WavRandomWriter(part, 0L, totalSamples, preallocated)
    } catch (error: Throwable) {
        part.delete()
        throw error
    }

    fun write(
        /** 待写入的 PCM 浮点样本。 */
        samples: FloatArray,
        /** 待写入数据在输入数组中的起始偏移，不能小于 0。 */
        offset: Int,
        /** 本次要提交的样本数，必须落在数组范围内且总量不能超出总样本数。 */
        count: Int,
    ) {
        job.checkActive()
        check(!completed)
        require(
            offset >= 0 && count >= 0 && offset + count <= samples.size
        )
        // Keeps the final file from receiving more than totalSamples.
        require(written + count <= totalSamples)
        // The whole range is validated before anything is written, so a rejected call leaves both
        // files untouched.
        for (index in offset until offset + count) {
            if (!samples[index].isFinite()) {
                throw IllegalArgumentException("增强输出包含非有限值")
            }
        }
        finalWriter.writeSamples(samples, offset, count)
        written += count.toLong()
        // 没有分块目录时只写最终文件
        if (directory == null) {
            return
        }
        // 分段写入
        var sourceOffset = 0
        while (sourceOffset < count) {
            // 每次最多填满当前分块
            val copied =
                minOf(getTargetChunkSamples() - fill, count - sourceOffset)
            samples.copyInto(
                checkNotNull(block), fill,
                offset + sourceOffset, offset + sourceOffset + copied
            )
            fill += copied
            sourceOffset += copied
            // 当前分块已填满则发布
            if (fill == getTargetChunkSamples()) {
                publishBlock()
            }
        }
    }

    fun finish() {
        job.checkActive()
        check(!completed)
        check(written == totalSamples) {
            "最终增强样本数不完整"
        }
        // The last chunk may be shorter than its target size.
        if (directory != null && fill > 0) {
            publishBlock()
        }
        finalWriter.close()
        job.checkActive()
        // 提交前确认目标文件不存在
        check(!output.exists() && part.renameTo(output)) {
            "无法提交最终增强 WAV"
        }
        completed = true
    }

    override fun close() {
        // 关闭时还没有提交，则清理掉未完成文件
        finalWriter.close()
        if (!completed) {
            part.delete()
        }
    }

    // 把缓冲中的样本写成一个分块 WAV 并回调给上层
    private fun publishBlock() {
        job.checkActive()
        val file =
            File(checkNotNull(directory), "chunk_${index.toString().padStart(6, '0')}.wav")
        // 拒绝覆盖已存在的分块文件
        check(!file.exists()) {
            "增强片段路径已存在，拒绝覆盖"
        }
        val preallocated = WavRandomWriter.createAndPreallocate(file, fill.toLong())
        try {
            WavRandomWriter(file, 0L, fill.toLong(), preallocated).use { chunkWriter ->
                chunkWriter.writeSamples(
                    checkNotNull(block),
                    0, fill
                )
            }
            job.checkActive()
            // The chunk's start is published, the sample count of all earlier chunks, taken before
            // it is increased.
            val chunk = StreamingAudioChunk(
                job.id,
                index,
                file.absolutePath,
                published,
                fill,
                totalSamples,
            )
            published += fill.toLong()
            onChunk(chunk)
            index += 1
            // index and fill advance only after onChunk returns; if anything throws, the chunk
            // file is deleted and the buffer is kept.
            fill = 0
        } catch (error: Throwable) {
            file.delete()
            throw error
        }
    }

    // 根据当前分块文件索引返回预期的分块大小
    private fun getTargetChunkSamples(): Int {
        // Index 0 uses the small first chunk of 32000 samples; every later index uses 1920000.
        return if (index == 0) {
            FIRST_CHUNK_SAMPLES
        } else {
            FOLLOWING_CHUNK_SAMPLES
        }
    }

    companion object {
        // 之后的分块文件样本量
        const val FOLLOWING_CHUNK_SAMPLES: Int = 1_920_000

        // 首个分块较小，降低首帧延迟。
        const val FIRST_CHUNK_SAMPLES: Int = 32_000
    }
}
