/* Stand-in for the Checkout Sheet Kit's completed-checkout event. */
package com.shopify.checkoutsheetkit.lifecycleevents

class CheckoutCompletedEvent
