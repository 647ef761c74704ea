/*
 * Serializable queue entry pairing an id and Action, with status defaulting to "WAITING" and an
 * empty reason.
 */
package org.solteren.sim

import kotlinx.serialization.Serializable

@Serializable
data class QueueItem(val id: Long, val action: Action, val status: String = "WAITING", val reason: String = "")
