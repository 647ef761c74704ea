package org.solteren.sim

const val TICKS_PER_SECOND = 30

/**
 * Tile size in position units.
 */
const val TILE = 1024
