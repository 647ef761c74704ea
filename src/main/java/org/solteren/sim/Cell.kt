/*
 * A grid coordinate whose squared distance is computed in Long to avoid Int overflow.
 */
package org.solteren.sim

import kotlinx.serialization.Serializable

@Serializable
data class Cell(val x: Int, val y: Int) {
    fun distance2(other: Cell): Long {
        val dx = (x - other.x).toLong()
        val dy = (y - other.y).toLong()
        return dx * dx + dy * dy
    }
}
