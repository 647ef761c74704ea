/*
 * Two training tracks, serializable so kotlinx.serialization can store them.
 */
package org.solteren.sim

import kotlinx.serialization.Serializable

@Serializable
enum class TrainingTrack { POWER, FORTIFY }
