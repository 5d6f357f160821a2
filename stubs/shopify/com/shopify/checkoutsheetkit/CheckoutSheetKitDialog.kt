/* Stand-in for the Checkout Sheet Kit's dialog: a plain dialog that names the checkout URL. */
package com.shopify.checkoutsheetkit

import android.app.Dialog
import android.content.Context
import android.widget.TextView

class CheckoutSheetKitDialog(context: Context, checkoutUrl: String) : Dialog(context) {
	init {
		setTitle("Checkout")
		setContentView(TextView(context).apply { text = checkoutUrl })
	}
}
