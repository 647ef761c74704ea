package org.solteren.sim

/** Front door for the hostile plan a run uses. A run carrying a
 *  `scenarioId` plays its mission program; every other run plays the
 *  wave director. */
public object DefenseWaves {
    /**
     * Stage applies only to the wave director; a scenario plan ignores it.
     */
    fun plan(config: RunConfig, wave: Int, map: MapDefinition, stage: Int = 0): WavePlan =
        if (config.scenarioId == null)
            /**
             * Seed, difficulty and rules version together fix the plan, so the same configuration
             * replays the same waves.
             */
            WaveDirector.plan(config.seed, wave, config.difficulty, map, stage, config.rulesVersion)
        else SpecialMissions.plan(config, wave, map)
}
