package org.solteren.sim

import kotlinx.serialization.Serializable

/**
 * Local settings and small convenience state.
 */
@Serializable
data class GameSettings(
    val favorites: List<String> = listOf("watch", "mortar", "relay"),
    val lastConfig: RunConfig = RunConfig(mode = Mode.ENDLESS),
    val seenHints: List<String> = emptyList(),
    val reducedMotion: Boolean = false,
    val preferredSpeedHalfUnits: Int? = null,
    val automationDefaults: AutomationOptions? = null,
    val randomMap: Boolean = true,
    val lastScenarioId: String? = null,
    val batterySaver: Boolean = false,
    val attackHaptics: Boolean = true,
    // Targeting defaults and saved strategy presets.
    val targetingDefaults: TargetPolicy = TargetPolicy(),
    val strategyPresets: List<StrategyPreset> = emptyList(),
) {
    /**
     * Builds the next run from lastConfig with the new seed. Expedition always uses the "pine"
     * map, ignoring randomMap; otherwise the seed picks a random map, or Maps.newSelection works
     * from the last map. Doctrine stays "maintenance" only at commander level 3 or above; every
     * other case, including any other saved doctrine, becomes "survey".
     */
    fun nextConfig(profile: ProfileState, seed: Long): RunConfig = lastConfig.copy(
        mapId = if (lastConfig.mode == Mode.EXPEDITION) "pine" else if (randomMap) Maps.random(seed).id else Maps.newSelection(lastConfig.mapId),
        seed = seed,
        // Keep "maintenance" only while the commander level unlocks it; otherwise fall back to "survey".
        doctrine = if (lastConfig.doctrine == "maintenance" && BalanceV1.level(profile.commanderXp) >= 3) "maintenance" else "survey",
        scenarioId = null,
        scenarioRevision = 0,
        rulesVersion = 2,
    )
}
