/*
 * Describes one mission and builds its RunConfig in MISSION mode, passing the mission id and
 * revision as the scenario.
 */
package org.solteren.sim

data class MissionDefinition(
    val id:String, val title:String, val mapId:String, val waves:Int, val credits:Long, val brief:String, val tip:String,
    val families:Set<String> = emptySet(), val maze:Boolean = false, val revision:Int = 1
) {
    fun config(seed:Long) = RunConfig(mapId, Mode.MISSION, maze, seed = seed, scenarioId = id, scenarioRevision = revision, rulesVersion = 2)
}
