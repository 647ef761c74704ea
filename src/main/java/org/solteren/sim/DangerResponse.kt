package org.solteren.sim

import kotlinx.serialization.Serializable

/** How a run responds to danger. */
@Serializable
public enum class DangerResponse { PAUSE, SLOW }
