/*
 * Picks the attack style for a tower family, each style carrying a seconds value. Unknown families
 * get WATCH, and relay towers whose branch root is arclink get COIL.
 */
package org.solteren.game

import org.solteren.sim.TowerEvolution

enum class AttackStyle(val seconds: Float) {
    WATCH(.18f), MORTAR(.44f), RELAY(.30f), LANCE(.20f), PULSE(.36f),
    COIL(.24f), SHREDDER(.14f), CITADEL(.48f), MARA(.22f);

    companion object {
        fun of(family: String, branch: String? = null) = when (family) {
            "mortar" -> MORTAR
            "relay" -> if (TowerEvolution.root(branch) == "arclink") COIL else RELAY
            "lance" -> LANCE
            "pulse" -> PULSE
            "coil" -> COIL
            "shredder" -> SHREDDER
            "citadel" -> CITADEL
            "mara" -> MARA
            else -> WATCH
        }
    }
}
