/*
 * Kinds of enemy that a TargetPolicy can rank ahead of others.
 */
package org.solteren.sim

import kotlinx.serialization.Serializable

@Serializable
enum class TargetPriority { SIEGE, HEALERS, SUPPORT, ARMORED }
