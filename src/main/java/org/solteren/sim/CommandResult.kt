/*
 * Records whether a command was accepted, why, and at what cost.
 */
package org.solteren.sim

/**
 * Cost defaults to 0 unless a value is passed.
 */
public data class CommandResult(val id: String, val accepted: Boolean, val reason: String, val cost: Long = 0)
