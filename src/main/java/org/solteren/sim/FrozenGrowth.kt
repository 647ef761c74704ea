/*
 * Serializable snapshot of three progression levels starting at 1, plus a doctrine name.
 */
package org.solteren.sim

import kotlinx.serialization.Serializable

@Serializable
data class FrozenGrowth(
    val commanderLevel: Int = 1,
    val maraLevel: Int = 1,
    val citadelLevel: Int = 1,
    val doctrine: String = "survey",
)
