/* Stand-in for the Checkout Sheet Kit's checkout error. */
package com.shopify.checkoutsheetkit

open class CheckoutException(message: String) : Exception(message)
