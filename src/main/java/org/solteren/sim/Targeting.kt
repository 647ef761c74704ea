package org.solteren.sim

import kotlinx.serialization.Serializable

/** Target-priority mode of a tower. */
@Serializable
enum class Targeting { FIRST, STRONGEST, SIEGE, SUPPORT, LAST }
