/*
 * Names the three kinds of run, encodable with kotlinx serialization.
 */
package org.solteren.sim

import kotlinx.serialization.Serializable

@Serializable
enum class Mode { MISSION, ENDLESS, EXPEDITION }
