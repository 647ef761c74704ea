package org.solteren.sim

import kotlinx.serialization.Serializable

/** Player action tagged with the run it expects and a sequence number. */
@Serializable
public data class CommandEnvelope(
    val id: String,
    val expectedRunId: String,
    val sequence: Long,
    val action: Action,
    val limits: ActionLimits? = null,
)
