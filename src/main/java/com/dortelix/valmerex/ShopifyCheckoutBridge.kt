/*
 * Exposes Shopify Checkout Sheet Kit to Flutter over a method channel. A presentCheckout call
 * opens the checkout sheet for an https URL and later answers "completed", "cancelled" or
 * "failed". Only one checkout may be open at a time, tracked by activeSession. Each request gets a
 * CheckoutSession that owns the pending Flutter result and receives the kit's lifecycle callbacks.
 * It replies at most once on the UI thread and then clears activeSession.
 */
package com.dortelix.valmerex

import android.net.Uri
import androidx.activity.ComponentActivity
import com.shopify.checkoutsheetkit.CheckoutException
import com.shopify.checkoutsheetkit.CheckoutSheetKitDialog
import com.shopify.checkoutsheetkit.DefaultCheckoutEventProcessor
import com.shopify.checkoutsheetkit.ShopifyCheckoutSheetKit
import com.shopify.checkoutsheetkit.lifecycleevents.CheckoutCompletedEvent
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class ShopifyCheckoutBridge(
    private val activity: ComponentActivity,
) {
    private companion object {
        const val CHANNEL_NAME = "com.dortelix.valmerex/shopify_checkout"
        const val PRESENT_METHOD = "presentCheckout"
        const val COMPLETED = "completed"
        const val CANCELLED = "cancelled"
        const val FAILED = "failed"
    }

    private var activeSession: CheckoutSession? = null

    fun register(messenger: BinaryMessenger) {
        MethodChannel(messenger, CHANNEL_NAME).setMethodCallHandler(::handle)
    }

    private fun handle(
        call: MethodCall,
        result: MethodChannel.Result,
    ) {
        if (call.method != PRESENT_METHOD) {
            result.notImplemented()
            return
        }

        // A missing or blank argument becomes an empty string, which parses to a Uri with no
        // scheme and is rejected below. Non-https URLs, such as http ones, and URLs with no host
        // are rejected the same way.
        val checkoutUrl = call.argument<String>("checkoutUrl")?.trim().orEmpty()
        val uri = runCatching { Uri.parse(checkoutUrl) }.getOrNull()
        // A second request while a checkout is open is answered with failed immediately, leaving
        // the open session untouched.
        if (activeSession != null || uri == null || uri.scheme != "https" || uri.host.isNullOrEmpty()) {
            result.success(FAILED)
            return
        }

        val session = CheckoutSession(result)
        activeSession = session

        val dialog =
            runCatching {
                ShopifyCheckoutSheetKit.present(checkoutUrl, activity, session.processor)
            }.getOrNull()

        // If present throws or returns null, resolve releases activeSession and replies failed.
        // There is no dialog yet, so nothing is dismissed.
        if (dialog == null) {
            session.resolve(FAILED, dismissCheckout = false)
            return
        }

        session.attach(dialog)
    }

    private inner class CheckoutSession(
        private val result: MethodChannel.Result,
    ) {
        private var dialog: CheckoutSheetKitDialog? = null
        private var resolved = false
        private var completed = false

        val processor: DefaultCheckoutEventProcessor =
            object : DefaultCheckoutEventProcessor(activity) {
                override fun onCheckoutCompleted(checkoutCompletedEvent: CheckoutCompletedEvent) {
                    completed = true
                    resolve(COMPLETED, dismissCheckout = true)
                }

                override fun onCheckoutCanceled() {
                    // completed is set synchronously in the completion callback, while resolved is
                    // only set inside the queued UI-thread block. This guard stops a cancel that
                    // arrives in between from reporting a completed checkout as cancelled.
                    if (completed) return
                    resolve(CANCELLED, dismissCheckout = true)
                }

                override fun onCheckoutFailed(error: CheckoutException) {
                    resolve(FAILED, dismissCheckout = true)
                }
            }

        /**
         * A callback may resolve the session before present has returned the dialog. In that case
         * the late dialog is dismissed instead of stored.
         */
        fun attach(checkoutDialog: CheckoutSheetKitDialog) {
            if (resolved) {
                checkoutDialog.dismiss()
                return
            }
            dialog = checkoutDialog
        }

        fun resolve(
            status: String,
            dismissCheckout: Boolean,
        ) {
            // State changes and the reply all happen on the UI thread. The resolved check drops
            // every call after the first, since a Flutter result may be answered only once.
            activity.runOnUiThread {
                if (resolved) return@runOnUiThread
                resolved = true
                if (dismissCheckout) {
                    dialog?.dismiss()
                }
                // This is an identity check, so a finished session never clears a newer one.
                if (activeSession === this@CheckoutSession) {
                    activeSession = null
                }
                result.success(status)
            }
        }
    }
}
