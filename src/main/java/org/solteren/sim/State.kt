/*
 * Shared simulation constants and type aliases for ticks, unit, wave and enemy identifiers.
 */
package org.solteren.sim

const val TICKS_PER_SECOND = 30

const val TILE = 1024

typealias TickNumber = Long
typealias RuntimeUnitId = Long
typealias WaveNumber = Int
typealias RuntimeEnemyId = Long
