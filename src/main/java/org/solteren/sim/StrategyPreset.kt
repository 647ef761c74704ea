/*
 * Serializable pairing of a display name with the targeting policy it stores.
 */
package org.solteren.sim

import kotlinx.serialization.Serializable

@Serializable
data class StrategyPreset(val name: String, val policy: TargetPolicy)
