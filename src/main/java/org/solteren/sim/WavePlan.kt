package org.solteren.sim

import kotlinx.serialization.Serializable

/** One wave: its number, the generator state it was drawn from, its spawns and its headline. */
@Serializable
data class WavePlan(val index: Int, val seed: Long, val spawns: List<SpawnSpec>, val headline: String)
