/*
 * Stand-in for the Shopify Checkout Sheet Kit (a billing service, not served here). present shows
 * a plain dialog naming the checkout URL; closing it reports onCheckoutCanceled. It answers unpaid:
 * it never reports a completed checkout.
 */
package com.shopify.checkoutsheetkit

import androidx.activity.ComponentActivity

object ShopifyCheckoutSheetKit {
	fun present(checkoutUrl: String, context: ComponentActivity, checkoutEventProcessor: DefaultCheckoutEventProcessor): CheckoutSheetKitDialog {
		val dialog = CheckoutSheetKitDialog(context, checkoutUrl, checkoutEventProcessor)
		dialog.setOnDismissListener { checkoutEventProcessor.onCheckoutCanceled() }
		dialog.show()
		return dialog
	}
}
