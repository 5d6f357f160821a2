/*
 * Part of the host stand-in: the system's media store, a content provider at authority "media"
 * whose rows are the files the console's "media" act indexes, as the media scanner indexes files
 * when they are written. Queries are answered by an in-memory SQLite table, with their projection,
 * selection, arguments and sort order.
 */
package dartside

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.provider.MediaStore
import java.io.File

class MediaStoreStandIn : ContentProvider() {
	private lateinit var database: SQLiteDatabase

	override fun onCreate(): Boolean {
		database = SQLiteDatabase.create(null)
		database.execSQL(
			"CREATE TABLE files (_id INTEGER PRIMARY KEY, _data TEXT, _display_name TEXT, _size INTEGER, date_added INTEGER, date_modified INTEGER)",
		)
		return true
	}

	override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor =
		database.query("files", projection?.let { arrayOf(*it) }, selection, selectionArgs?.let { arrayOf(*it) }, null, null, sortOrder)

	override fun insert(uri: Uri, values: ContentValues?): Uri = ContentUris.withAppendedId(uri, database.insert("files", null, values))

	override fun getType(uri: Uri): String? = null

	override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?) = 0

	override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?) = 0

	companion object {
		/** The row the media scanner writes for [file]; times in seconds from its modification time. */
		fun rowOf(file: File) = ContentValues().apply {
			put(MediaStore.Files.FileColumns.DATA, file.absolutePath)
			put(MediaStore.Files.FileColumns.DISPLAY_NAME, file.name)
			put(MediaStore.Files.FileColumns.SIZE, file.length())
			put(MediaStore.Files.FileColumns.DATE_ADDED, file.lastModified() / 1000)
			put(MediaStore.Files.FileColumns.DATE_MODIFIED, file.lastModified() / 1000)
		}
	}
}
