/*
 * Runs the Flutter "pickImages" request end to end. onMethodCall checks the call and launches the
 * system photo picker with startActivityForResult. onActivityResult parses the returned URIs and
 * copies them through NoteImageFileImporter on a single background thread. It then posts the reply
 * back to the main thread. The in-flight request lives in `pending`: it blocks a second call, lets
 * repeated results be ignored, and is failed with "picker_detached" when the activity or engine
 * goes away. If the session is gone by the time the copies finish, the copied files are deleted
 * instead of returned.
 */
package com.dortelix.valmerex

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.webkit.MimeTypeMap
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.PluginRegistry
import java.io.File
import java.util.concurrent.Executors

/**
 * 调用系统图片选择器，并在后台线程把结果转为 App 私有缓存文件。
 * 结果始终通过 MethodChannel 返回，不绑定到旋转后会失效的具体 Activity 实例。
 */
class NoteImagePickerPlugin :
    FlutterPlugin,
    ActivityAware,
    MethodChannel.MethodCallHandler,
    PluginRegistry.ActivityResultListener {
    /**
     * Set in onAttachedToEngine, so it must run before any other callback touches the channel or
     * context.
     */
    private lateinit var channel: MethodChannel
    private lateinit var context: Context
    private var activityBinding: ActivityPluginBinding? = null
    /**
     * Replies and every change to `pending` after an import happen on the main thread through this
     * handler, so `pending` needs no locking.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * With one worker thread, imports from successive sessions run one after another, never in
     * parallel.
     */
    private val executor = Executors.newSingleThreadExecutor()
    /**
     * Holds at most one outstanding request; null means idle and is the only state in which a new
     * pickImages call is accepted.
     */
    private var pending: Session? = null

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        context = binding.applicationContext
        channel = MethodChannel(binding.binaryMessenger, "com.dortelix.valmerex/note_image_picker")
        channel.setMethodCallHandler(this)
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
        // Order matters: the listener is removed first, then the caller gets an error. Shutdown
        // still lets queued imports finish, but their posted callback finds `pending` cleared and
        // deletes the copied files.
        detachActivity()
        abortSession()
        executor.shutdown()
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        activityBinding = binding
        binding.addActivityResultListener(this)
    }

    /**
     * A configuration change keeps `pending`, so a picker result can still be delivered after the
     * new activity reattaches.
     */
    override fun onDetachedFromActivityForConfigChanges() = detachActivity()

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) =
        onAttachedToActivity(binding)

    /**
     * A real detach, unlike a configuration change, ends the session so the Dart caller is not
     * left waiting.
     */
    override fun onDetachedFromActivity() {
        detachActivity()
        abortSession()
    }

    private fun detachActivity() {
        activityBinding?.removeActivityResultListener(this)
        activityBinding = null
    }

    private fun abortSession() {
        val session = pending ?: return
        // Cleared before replying so a still-running import sees a different session and discards
        // its files.
        pending = null
        session.result.error("picker_detached", "Image picker activity detached", null)
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        if (call.method != "pickImages") {
            result.notImplemented()
            return
        }
        if (pending != null) {
            result.error("already_active", "Image picker is already active", null)
            return
        }
        val activity = activityBinding?.activity
        if (activity == null) {
            result.error("no_activity", "Image picker needs an activity", null)
            return
        }
        // A missing argument becomes 0 and is rejected below.
        val limit = call.argument<Int>("maxAssets") ?: 0
        if (limit <= 0) {
            result.error("invalid_limit", "Image limit must be positive", null)
            return
        }
        // Recorded before launching so the result listener can find it; the catch block clears it
        // again if launching throws.
        pending = Session(result, limit)
        try {
            val request = PickVisualMediaRequest(
                ActivityResultContracts.PickVisualMedia.ImageOnly
            )
            // A limit of 1 uses the single-item contract; only limits of 2 or more go to the
            // multiple-item contract.
            val intent = if (limit == 1) {
                ActivityResultContracts.PickVisualMedia().createIntent(activity, request)
            } else {
                ActivityResultContracts.PickMultipleVisualMedia(limit).createIntent(
                    activity,
                    request,
                )
            }
            activity.startActivityForResult(intent, REQUEST_CODE)
        } catch (exception: Exception) {
            pending = null
            result.error("picker_unavailable", exception.message, null)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        // For this request code the method returns true even when nothing is done, so the result
        // is marked as handled.
        if (requestCode != REQUEST_CODE) return false
        val session = pending ?: return true
        // Stops a second delivery of the same result from starting another import while the first
        // is still copying.
        if (session.processing) return true
        // Any result other than RESULT_OK, including the back button, is reported as a successful
        // cancellation with no paths.
        if (resultCode != Activity.RESULT_OK) {
            pending = null
            session.result.success(
                mapOf("paths" to emptyList<String>(), "skippedCount" to 0, "cancelled" to true)
            )
            return true
        }
        session.processing = true
        val uris = if (session.limit == 1) {
            listOfNotNull(
                ActivityResultContracts.PickVisualMedia().parseResult(resultCode, data)
            )
        } else {
            ActivityResultContracts.PickMultipleVisualMedia(session.limit).parseResult(
                resultCode,
                data,
            )
        }.take(session.limit)
        executor.execute {
            // Built inside the task, so file copying and decode validation stay off the main
            // thread. Unreadable images are logged and counted as skipped rather than failing the
            // batch.
            val importer = NoteImageFileImporter(
                cacheDir = context.cacheDir,
                validate = ::canDecodeImage,
                onSkipped = { exception ->
                    Log.w("NoteImagePicker", "跳过无法读取的笔记图片", exception)
                },
            )
            val imported = importer.importImages(
                uris.map { uri ->
                    NoteImageFileImporter.Source(
                        extension = extensionFor(uri),
                        open = { context.contentResolver.openInputStream(uri) },
                    )
                },
            )
            mainHandler.post {
                // The session was aborted or replaced while copying, so nobody will receive these
                // files.
                if (pending != session) {
                    imported.paths.forEach { File(it).delete() }
                    return@post
                }
                pending = null
                session.result.success(
                    mapOf(
                        "paths" to imported.paths,
                        "skippedCount" to imported.skippedCount,
                        "cancelled" to false,
                    )
                )
            }
        }
        return true
    }

    /**
     * Maps the content MIME type to a file extension, e.g. "image/png" becomes "png". An unknown
     * type or a resolver failure falls back to "img".
     */
    private fun extensionFor(uri: Uri): String =
        try {
            MimeTypeMap.getSingleton().getExtensionFromMimeType(
                context.contentResolver.getType(uri)
            ) ?: "img"
        } catch (_: Exception) { "img" }

    /**
     * First reads only the header to get the size, then decodes a downsampled bitmap to confirm
     * the pixel data is readable. Example: 4000x3000 gives scaledSize 4000, and inSampleSize
     * doubles 1, 2, 4, 8, 16 until 4000/16 = 250 is at most 256.
     */
    internal fun canDecodeImage(file: File): Boolean {
        val bounds =
            BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(file.absolutePath, bounds)
        // A header that cannot be parsed leaves the out sizes at zero or below, which means the
        // file is not a usable image.
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return false
        val decode = BitmapFactory.Options().apply { inSampleSize = 1 }
        val scaledSize = maxOf(bounds.outWidth, bounds.outHeight)
        while (scaledSize / decode.inSampleSize > 256) decode.inSampleSize *= 2
        val bitmap = BitmapFactory.decodeFile(file.absolutePath, decode) ?: return false
        // Only the success of decoding matters, so the bitmap is freed at once.
        bitmap.recycle()
        return true
    }

    /**
     * `result` must be answered exactly once. `processing` turns true once an import has started
     * for this session.
     */
    private class Session(val result: MethodChannel.Result, val limit: Int) {
        var processing = false
    }

    /**
     * Identifies this plugin's picker launch among all activity results.
     */
    private companion object { const val REQUEST_CODE = 48173 }
}
