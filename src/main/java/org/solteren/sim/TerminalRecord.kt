package org.solteren.sim

import kotlinx.serialization.Serializable

/**
 * A run's [result] paired with the [sequence] number it was recorded under.
 */
@Serializable
data class TerminalRecord(val runId: String, val result: RunResult, val sequence: Long)
