/*
 * Quote result holding cost, refund, description, optional rejection text and stale/waiting flags,
 * each defaulted.
 */
package org.solteren.sim

data class Quote(val cost: Long = 0, val refund: Long = 0, val description: String = "", val rejection: String? = null, val stale: Boolean = false, val waiting: Boolean = false)
