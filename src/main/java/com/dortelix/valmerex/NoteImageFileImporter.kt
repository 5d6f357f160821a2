/*
 * Copies each image source into its own temp file in cacheDir and keeps the paths of files that
 * are non-empty and pass validate. Any exception while handling a source deletes that source's
 * file, adds one to the skipped count and is passed to onSkipped. The loop then continues with the
 * next source.
 */
package com.dortelix.valmerex

import java.io.File
import java.io.IOException
import java.io.InputStream

/**
 * 把图片流复制成缓存目录中的临时文件，并用 validate 校验；失败的文件会被删除并计入跳过数。
 */
class NoteImageFileImporter(
    private val cacheDir: File,
    private val validate: (File) -> Boolean,
    private val onSkipped: (Exception) -> Unit = {},
) {
    data class Source(val extension: String, val open: () -> InputStream?)

    // The paths keep the order of the successful sources, and paths.size plus skippedCount equals
    // the number of sources.
    data class Imported(val paths: List<String>, val skippedCount: Int)

    fun importImages(sources: List<Source>): Imported {
        val paths = mutableListOf<String>()
        var skipped = 0
        sources.forEach { source ->
            var target: File? = null
            try {
                // Only ASCII letters and digits are allowed, so "jpg" is kept while "../png" or ""
                // becomes "img".
                val safeExtension = source.extension.takeIf { it.matches(Regex("[a-zA-Z0-9]+")) } ?: "img"
                target = File.createTempFile("note_image_", ".$safeExtension", cacheDir)
                source.open()?.use { input ->
                    target.outputStream().use { output -> input.copyTo(output) }
                } ?: throw IOException("Image stream unavailable")
                // An empty copy is rejected before validate is ever called.
                if (target.length() == 0L || !validate(target)) throw IOException("Image cannot be decoded")
                paths += target.absolutePath
            } catch (exception: Exception) {
                // The target is still null if createTempFile itself threw, so nothing is deleted
                // in that case.
                target?.delete()
                skipped += 1
                onSkipped(exception)
            }
        }
        return Imported(paths, skipped)
    }
}
