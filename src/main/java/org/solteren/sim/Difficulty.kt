package org.solteren.sim

import kotlinx.serialization.Serializable

/** Difficulty levels, each with a hit-point percentage. */
@Serializable
public enum class Difficulty(val hpPercent: Int) {
    /**
     * The percentage scales hit points, with standard at an unchanged 100.
     */
    RELAXED(80),
    STANDARD(100),
    VETERAN(125),
}
