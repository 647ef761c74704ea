package org.solteren.game

/** The outcome of one submitted action, matched to its request by id and run. */
data class UiActionResult(
    val requestId: Long,
    val runId: String,
    val accepted: Boolean,
    val reason: String,
    val revision: Long,
)
