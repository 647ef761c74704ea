/*
 * Serializable record holding a save payload string alongside a checksum string.
 */
package org.solteren.sim

import kotlinx.serialization.Serializable

@Serializable
data class SaveEnvelope(
    val checksum: String,
    val payload: String,
)
