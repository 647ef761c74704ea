/*
 * Serializable record of remaining, total and budget counts, with healed starting at zero.
 */
package org.solteren.sim

import kotlinx.serialization.Serializable

@Serializable
data class RepairJob(val remaining: Int, val total: Int, val budget: Int, val healed: Int = 0)
