package org.solteren.sim

import kotlinx.serialization.Serializable

/** How a run ends in defeat. */
@Serializable
public enum class DefeatCause { GATE, RELAY, BOTH }
