/* Stand-in for the Checkout Sheet Kit's event processor: the callbacks a checkout reports to. */
package com.shopify.checkoutsheetkit

import android.content.Context
import com.shopify.checkoutsheetkit.lifecycleevents.CheckoutCompletedEvent

abstract class DefaultCheckoutEventProcessor(context: Context) {
	abstract fun onCheckoutCompleted(checkoutCompletedEvent: CheckoutCompletedEvent)

	abstract fun onCheckoutCanceled()

	abstract fun onCheckoutFailed(error: CheckoutException)
}
