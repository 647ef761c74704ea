/*
 * Maps a tower family id to its drawable icon. Any id not listed throws IllegalStateException.
 */
package org.solteren.game

object TowerIcons {
    fun family(id: String): Int = when (id) {
        "watch" -> R.drawable.ic_watch
        "lance" -> R.drawable.ic_lance
        "pulse" -> R.drawable.ic_pulse
        "mortar" -> R.drawable.ic_mortar
        "coil" -> R.drawable.ic_coil
        "shredder" -> R.drawable.ic_shredder
        "relay" -> R.drawable.ic_relay
        "citadel" -> R.drawable.ic_citadel
        else -> error("Unknown tower icon $id")
    }
}
