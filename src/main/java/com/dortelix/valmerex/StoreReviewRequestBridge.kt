/*
 * Handles a Flutter requestReview call by running the Google Play in-app review flow. It creates a
 * ReviewManager, asynchronously requests a ReviewInfo, then launches the flow on the activity.
 * Each path through handle answers the Flutter result exactly once, either with true or with an
 * error code and message.
 */
package com.dortelix.valmerex

import androidx.activity.ComponentActivity
import com.google.android.play.core.review.ReviewManagerFactory
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class StoreReviewRequestBridge(
    private val activity: ComponentActivity,
) {
    companion object {
        const val CHANNEL_NAME = "com.dortelix.memoketai/store_review_request"
        private const val REQUEST_REVIEW_METHOD = "requestReview"
        private const val ERROR_ACTIVITY_UNAVAILABLE = "activity_unavailable"
        private const val ERROR_PLAY_FLOW_FAILED = "play_flow_failed"
    }

    fun register(messenger: BinaryMessenger) {
        MethodChannel(messenger, CHANNEL_NAME).setMethodCallHandler(::handle)
    }

    private fun handle(
        call: MethodCall,
        result: MethodChannel.Result,
    ) {
        if (call.method != REQUEST_REVIEW_METHOD) {
            result.notImplemented()
            return
        }

        if (!isActivityUsable()) {
            result.error(ERROR_ACTIVITY_UNAVAILABLE, "Activity is finishing or destroyed", null)
            return
        }

        // A failure to create the manager is caught and reported as play_flow_failed instead of
        // throwing into the channel handler.
        val manager = runCatching { ReviewManagerFactory.create(activity) }.getOrNull()
        if (manager == null) {
            result.error(ERROR_PLAY_FLOW_FAILED, "ReviewManager unavailable", null)
            return
        }

        manager.requestReviewFlow().addOnCompleteListener { requestTask ->
            if (!requestTask.isSuccessful) {
                result.error(
                    ERROR_PLAY_FLOW_FAILED,
                    "requestReviewFlow failed: ${requestTask.exception?.message}",
                    null,
                )
                return@addOnCompleteListener
            }

            // This is checked again because the activity can finish while requestReviewFlow is
            // pending, and launchReviewFlow needs a live activity.
            if (!isActivityUsable()) {
                result.error(ERROR_ACTIVITY_UNAVAILABLE, "Activity gone before launching flow", null)
                return@addOnCompleteListener
            }

            manager.launchReviewFlow(activity, requestTask.result).addOnCompleteListener { launchTask ->
                if (launchTask.isSuccessful) {
                    // true means only that the launch task succeeded. The Play API does not report
                    // whether a review was shown or submitted.
                    result.success(true)
                } else {
                    result.error(
                        ERROR_PLAY_FLOW_FAILED,
                        "launchReviewFlow failed: ${launchTask.exception?.message}",
                        null,
                    )
                }
            }
        }
    }

    private fun isActivityUsable(): Boolean = !(activity.isFinishing || activity.isDestroyed)
}
