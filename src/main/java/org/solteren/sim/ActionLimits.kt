/*
 * Serializable limits holding a maximum cost and a minimum refund, defaulting zero.
 */
package org.solteren.sim

import kotlinx.serialization.Serializable

@Serializable data class ActionLimits(val maxCost: Long, val minRefund: Long = 0)
