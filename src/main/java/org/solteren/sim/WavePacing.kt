package org.solteren.sim

/** The speed a run actually plays at once automation's pacing has had its say. */
object WavePacing {
    fun effective(w: WorldState): Int {
        val chosen = w.speedHalfUnits
        val o = w.automation
        return when {
            // Danger slowing wins and can go below the chosen speed; the later rules only cap at
            // 1× and never raise it.
            o.dangerEnabled && o.dangerResponse == DangerResponse.SLOW && w.dangerKeys.isNotEmpty() -> GameSpeeds.halfUnits.first()
            o.dynamicSpeed && w.paceThreatened -> minOf(chosen, 2)
            o.slowBigWaves && w.waves.any { !it.completed && Endgame.bigWave(it.plan.index) } -> minOf(chosen, 2)
            else -> chosen
        }
    }
}
