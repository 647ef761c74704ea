package org.solteren.sim

import kotlinx.serialization.Serializable

/**
 * Wellen-Laufzeitzustand: Plan + Start-Tick + Fortschrittszeiger.
 */
@Serializable
public data class WaveRuntime(
    val plan: WavePlan,
    /** Start-Tick der Welle. */
    val launchTick: Long,
    /** Fortschrittszeiger innerhalb des Plans. */
    val cursor: Int = 0,
    /** True sobald die Welle abgeschlossen ist. */
    val completed: Boolean = false,
    /** Anzahl zerstoerter Einheiten, null solange unbekannt. */
    val destroyed: Int? = null,
)
