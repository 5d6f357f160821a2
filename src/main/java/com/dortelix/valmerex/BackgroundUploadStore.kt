/*
 * Persists state for background multipart uploads. Per-record payloads are written as JSON files
 * under the app's files directory, and the list of pending completions is kept as one JSON-array
 * string in SharedPreferences. Each list method reads the whole array, rebuilds or edits it and
 * writes it back while holding a shared lock, so concurrent calls in this process do not overwrite
 * each other's changes. Entries are keyed by their recordId field, with at most one entry per id
 * after a save.
 */
package com.dortelix.valmerex

import android.content.Context
import java.io.File
import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject

object BackgroundUploadStore {
  private const val TASK_DIR = "background_upload_tasks"
  private const val PREFS = "valmerex_bg_upload"
  private const val KEY_PENDING_MULTIPART = "pending_multipart_completes_v1"

  /**
   * Guards only the read-modify-write of the pending list. Payload file operations run outside it.
   */
  private val lock = Any()

  fun writeMultipartPayload(context: Context, recordId: String, payload: JSONObject): String {
    val dir = File(context.filesDir, TASK_DIR)
    dir.mkdirs()
    // The name is the SHA-256 hex of the record id, so any id maps to a fixed 64-character name
    // with no path characters, and writing the same id again overwrites the earlier file.
    val file = File(dir, "${stableName(recordId)}.json")
    val json = payload.toString()
    file.writeText(json, Charsets.UTF_8)
    return file.absolutePath
  }

  fun readMultipartPayload(path: String): JSONObject {
    val json = File(path).readText(Charsets.UTF_8)
    return JSONObject(json)
  }

  fun deleteMultipartPayload(path: String) {
    // Delete failures and missing files are ignored.
    runCatching { File(path).delete() }
  }

  fun savePendingMultipart(context: Context, pending: JSONObject) {
    synchronized(lock) {
      val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
      val currentJson = prefs.getString(KEY_PENDING_MULTIPART, null)
      val currentArray = parseArray(currentJson)
      val next = JSONArray()
      // Any stored entry with the same recordId is dropped and the new one is appended at the end,
      // so saving twice replaces the entry instead of duplicating it.
      val recordId = pending.optString("recordId")
      for (index in 0 until currentArray.length()) {
        val item = currentArray.optJSONObject(index) ?: continue
        if (item.optString("recordId") != recordId) {
          next.put(item)
        }
      }
      next.put(pending)
      // apply() writes to disk asynchronously, but the in-memory preferences change immediately,
      // so the next locked read sees the update.
      prefs.edit().putString(KEY_PENDING_MULTIPART, next.toString()).apply()
    }
  }

  fun listPendingMultipart(context: Context): List<JSONObject> {
    return synchronized(lock) {
      val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
      val currentJson = prefs.getString(KEY_PENDING_MULTIPART, null)
      val currentArray = parseArray(currentJson)
      buildList {
        for (index in 0 until currentArray.length()) {
          // Array elements that are not JSON objects are skipped.
          currentArray.optJSONObject(index)?.let(::add)
        }
      }
    }
  }

  fun acknowledgePendingMultipart(context: Context, recordId: String) {
    synchronized(lock) {
      val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
      val currentJson = prefs.getString(KEY_PENDING_MULTIPART, null)
      val currentArray = parseArray(currentJson)
      val next = JSONArray()
      for (index in 0 until currentArray.length()) {
        val item = currentArray.optJSONObject(index) ?: continue
        if (item.optString("recordId") != recordId) {
          next.put(item)
        }
      }
      prefs.edit().putString(KEY_PENDING_MULTIPART, next.toString()).apply()
    }
  }

  fun markMultipartCommitted(context: Context, recordId: String) {
    synchronized(lock) {
      val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
      val currentJson = prefs.getString(KEY_PENDING_MULTIPART, null)
      val currentArray = parseArray(currentJson)
      // Sets the flag on every matching entry. If none match, the array is saved back unchanged.
      for (index in 0 until currentArray.length()) {
        val item = currentArray.optJSONObject(index) ?: continue
        if (item.optString("recordId") == recordId) {
          item.put("multipartCommitted", true)
        }
      }
      prefs.edit().putString(KEY_PENDING_MULTIPART, currentArray.toString()).apply()
    }
  }

  private fun parseArray(value: String?): JSONArray {
    return try {
      // Stored text that is blank or cannot be parsed is treated as an empty list, so the next
      // write replaces it with a valid array.
      if (value.isNullOrBlank()) JSONArray() else JSONArray(value)
    } catch (_: Exception) {
      JSONArray()
    }
  }

  private fun stableName(recordId: String): String {
    return MessageDigest.getInstance("SHA-256")
      .digest(recordId.toByteArray(Charsets.UTF_8))
      .joinToString("") { "%02x".format(it) }
  }
}
