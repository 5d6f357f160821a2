/*
 * Stand-in for the Checkout Sheet Kit's dialog: a plain dialog that names the checkout URL. It
 * keeps the processor it reports to, so that a test alone can report a completed checkout.
 */
package com.shopify.checkoutsheetkit

import android.app.Dialog
import android.content.Context
import android.widget.TextView

class CheckoutSheetKitDialog(context: Context, checkoutUrl: String, val processor: DefaultCheckoutEventProcessor) : Dialog(context) {
	init {
		setTitle("Checkout")
		setContentView(TextView(context).apply { text = checkoutUrl })
	}
}
