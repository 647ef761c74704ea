/*
 * Pairs an action with its quote; it can enqueue only if the quote is fresh and either not
 * rejected or waiting.
 */
package org.solteren.sim

data class PurchaseReservation(val action: Action, val quote: Quote) {
    val canEnqueue: Boolean get() = !quote.stale && (quote.rejection == null || quote.waiting)
}
