/*
 * Resolves a millisecond timestamp for an imported file. It first queries the source URI and, only
 * if that yields nothing, searches the external MediaStore Files collection. The source URI is
 * tried with three projections in turn: the documents last-modified column, MediaStore's added and
 * modified columns, then every column. The MediaStore search matches by data path first, then by
 * display name plus size. Every query that finds a row uses the same cursor reader, which takes
 * the first positive value among last-modified, date-added and date-modified, or returns null.
 */
package com.dortelix.valmerex

import android.content.ContentResolver
import android.database.Cursor
import android.net.Uri
import android.provider.DocumentsContract
import android.provider.MediaStore
import android.provider.OpenableColumns

/**
 * 读取导入 URI/MediaStore 文件时间的辅助工具。找不到时间时返回 null。
 */
class ImportFileTimeResolver {
    fun resolve(
        contentResolver: ContentResolver,
        sourceUri: String?,
        filePath: String,
        fileName: String,
        fileSize: Long,
    ): Long? =
        queryCreatedAtMsFromSourceUri(contentResolver, sourceUri)
            ?: queryCreatedAtMsFromMediaStore(contentResolver, filePath, fileName, fileSize)

    private fun queryCreatedAtMsFromSourceUri(
        contentResolver: ContentResolver,
        sourceUri: String?,
    ): Long? {
        // A null or blank URI returns null at once, so resolve falls through to the MediaStore
        // search.
        if (sourceUri.isNullOrBlank()) return null
        val uri = try {
            Uri.parse(sourceUri)
        } catch (e: Exception) {
            return null
        }
        // The null entry asks the provider for all of its columns, which covers providers that
        // reject the narrower projections.
        val projections = listOf(
            arrayOf(DocumentsContract.Document.COLUMN_LAST_MODIFIED),
            arrayOf(MediaStore.Files.FileColumns.DATE_ADDED, MediaStore.Files.FileColumns.DATE_MODIFIED),
            null,
        )
        // The first non-null result leaves the whole function through the non-local return inside
        // forEach. A projection that throws only yields null in queryUriCreatedAtMs, so the loop
        // moves on to the next one.
        projections.forEach { projection ->
            queryUriCreatedAtMs(contentResolver, uri, projection)?.let { return it }
        }
        return null
    }

    private fun queryCreatedAtMsFromMediaStore(
        contentResolver: ContentResolver,
        filePath: String,
        fileName: String,
        fileSize: Long,
    ): Long? {
        val collection = MediaStore.Files.getContentUri("external")
        val projection = arrayOf(
            MediaStore.Files.FileColumns.DATE_ADDED,
            MediaStore.Files.FileColumns.DATE_MODIFIED,
        )
        // The path match comes first. The name-and-size pair is only a fallback, and the size is
        // passed as a decimal string because selection arguments are strings.
        return queryCreatedAtMs(
            contentResolver = contentResolver,
            collection = collection,
            projection = projection,
            selection = "${MediaStore.Files.FileColumns.DATA} = ?",
            selectionArgs = arrayOf(filePath),
        ) ?: queryCreatedAtMs(
            contentResolver = contentResolver,
            collection = collection,
            projection = projection,
            selection = "${OpenableColumns.DISPLAY_NAME} = ? AND ${OpenableColumns.SIZE} = ?",
            selectionArgs = arrayOf(fileName, fileSize.toString()),
        )
    }

    private fun queryCreatedAtMs(
        contentResolver: ContentResolver,
        collection: Uri,
        projection: Array<String>,
        selection: String,
        selectionArgs: Array<String>,
    ): Long? {
        // Sorting by DATE_ADDED descending means that when several rows match, moveToFirst reads
        // the most recently added one.
        contentResolver.query(
            collection,
            projection,
            selection,
            selectionArgs,
            "${MediaStore.Files.FileColumns.DATE_ADDED} DESC",
        )?.use { cursor ->
            if (cursor.moveToFirst()) return readCreatedAtMsFromCursor(cursor)
        }
        // Reached when the cursor is null or has no rows.
        return null
    }

    private fun queryUriCreatedAtMs(
        contentResolver: ContentResolver,
        uri: Uri,
        projection: Array<String>?,
    ): Long? {
        return try {
            // A row with no usable positive timestamp also yields null here.
            contentResolver.query(uri, projection, null, null, null)?.use { cursor ->
                if (cursor.moveToFirst()) readCreatedAtMsFromCursor(cursor) else null
            }
        } catch (e: Exception) {
            null
        }
    }

    // last_modified 可能已是毫秒；大于 10 位数的值视为毫秒，否则按秒换算
    private fun readCreatedAtMsFromCursor(cursor: Cursor): Long? =
        cursor.getColumnIndex(DocumentsContract.Document.COLUMN_LAST_MODIFIED)
            .takeIf { it >= 0 }
            ?.let {
                // For example, 1700000000 has ten digits and becomes 1700000000000, while
                // 1700000000000 is already above 9999999999 and is kept. Values of zero or below
                // fall through to DATE_ADDED and then DATE_MODIFIED, which are always treated as
                // seconds.
                cursor.getLong(it).takeIf { timestamp -> timestamp > 0L }
                    ?.let { timestamp -> if (timestamp > 9999999999L) timestamp else timestamp * 1000L }
            }
            ?: cursor.getColumnIndex(MediaStore.Files.FileColumns.DATE_ADDED)
                .takeIf { it >= 0 }
                ?.let { cursor.getLong(it).takeIf { timestamp -> timestamp > 0L }?.let { seconds -> seconds * 1000L } }
            ?: cursor.getColumnIndex(MediaStore.Files.FileColumns.DATE_MODIFIED)
                .takeIf { it >= 0 }
                ?.let { cursor.getLong(it).takeIf { timestamp -> timestamp > 0L }?.let { seconds -> seconds * 1000L } }
}
