/*
 * Holds a fixed list of mission definitions and builds each wave's spawn list for a mission run.
 * allows filters the equipment families a run may use, and validate checks that a run's
 * configuration matches its mission's fixed settings. plan validates first, then collects enemy
 * kinds from shared and per-mission rules under size caps. It shuffles them with a seed derived
 * from the run seed and the wave, then turns each kind into a SpawnSpec with staggered offsets and
 * rotating entries.
 */
package org.solteren.sim

object SpecialMissions {
    /**
     * Entries that pass no families argument take MissionDefinition's default, and allows treats
     * an empty set as unrestricted.
     */
    val all: List<MissionDefinition> = listOf(
        MissionDefinition(
            "first_signal", "First Signal", "pine", 8, 400L,
            "Hold eight waves using Watchposts and Relays.",
            "Slow the bends, then cover them with focused fire.",
            setOf("watch", "relay")
        ),
        MissionDefinition(
            "needle_pass", "Needle Pass", "quarry", 10, 650L,
            "Stop plated formations in the quarry.",
            "Aim Lance batteries along the straight approaches.",
            setOf("watch", "lance", "pulse")
        ),
        MissionDefinition(
            "courier_intercept", "Courier Intercept", "causeway", 10, 650L,
            "Catch couriers arriving on both causeways.",
            "Cover both lanes and keep a rapid battery near the gate.",
            setOf("watch", "relay", "pulse", "shredder")
        ),
        MissionDefinition(
            "broken_supply", "Broken Supply", "basin", 12, 450L,
            "Defend the flooded platforms with basic equipment.",
            "Use Mortar splash where the road doubles back.",
            setOf("watch", "mortar", "relay")
        ),
        MissionDefinition(
            "silent_standard", "Silent Standard", "court", 12, 650L,
            "Break bearer and mender escorts in Lantern Court.",
            "Support targeting helps remove the escort's protection."
        ),
        MissionDefinition(
            "keep_relay", "Keep the Relay", "narrows", 12, 800L,
            "Keep both the relay and gate standing under siege.",
            "Siege targeting and repairs protect the exposed relay."
        ),
        MissionDefinition(
            "orchard_works", "Orchard Works", "orchard", 12, 600L,
            "Shape a safe route through the orchard.",
            "Plan detours before calling a wave. Every entrance needs a path.",
            maze = true
        ),
        MissionDefinition(
            "common_defense", "Common Defense", "crosswind", 16, 900L,
            "Defend two approaches against a mixed force and final commander.",
            "Combine armor penetration, slowing and crowd coverage."
        )
    )

    /**
     * Linear search by id; an unknown id throws IllegalStateException, so allows, validate and
     * plan all fail on a scenarioId missing from this list.
     */
    fun get(id: String): MissionDefinition =
        all.firstOrNull { it.id == id } ?: error("Unknown special mission $id")

    fun allows(config: RunConfig, family: String): Boolean {
        // Runs without a scenario have no family restriction.
        val id = config.scenarioId ?: return true
        val allowed = get(id).families
        // Example: in needle_pass, "relay" is rejected and "lance" is accepted.
        return allowed.isEmpty() || family in allowed
    }

    fun validate(config: RunConfig) {
        // require throws IllegalArgumentException, so any mismatch here or below aborts the run
        // setup.
        require(config.rulesVersion in 1..2)
        val id = config.scenarioId
        if (id == null) {
            // Non-mission runs must carry revision 0.
            require(config.scenarioRevision == 0)
            return
        }
        val definition = get(id)
        // Mission runs are pinned to rules version 2, standard difficulty and the "survey"
        // doctrine, as well as to the definition's revision, map and maze flag.
        require(
            config.scenarioRevision == definition.revision &&
                config.mode == Mode.MISSION &&
                config.mapId == definition.mapId &&
                config.maze == definition.maze &&
                config.rulesVersion == 2 &&
                config.difficulty == Difficulty.STANDARD &&
                config.doctrine == "survey"
        )
    }

    fun plan(config: RunConfig, wave: Int, map: MapDefinition): WavePlan {
        // Throws for non-mission configs, so callers must only plan waves for mission runs.
        val id = checkNotNull(config.scenarioId)
        val definition = get(id)
        validate(config)
        val kinds = mutableListOf<String>()
        fun add(kind: String, count: Int) {
            // Each call adds at most 30 copies, and the list stops growing at 120, with extra
            // kinds dropped silently; at wave 30, 4 + 30 = 34 runners is cut to 30.
            repeat(count.coerceIn(0, 30)) {
                if (kinds.size < 120) kinds += kind
            }
        }

        // Every mission starts with 4 + wave runners and, from wave 3, wave / 3 raiders with
        // integer division; wave 7 gives 11 runners and 2 raiders.
        add("runner", 4 + wave)
        if (wave >= 3) add("raider", wave / 3)
        when (definition.id) {
            "needle_pass" -> {
                // Example: wave 6 gives 1 + 6 / 3 = 3 plated and, since wave is at least 5, 2
                // couriers.
                add("plated", 1 + wave / 3)
                if (wave >= 5) add("courier", 2)
            }
            "courier_intercept" -> add("courier", 3 + wave)
            "broken_supply" -> {
                if (wave >= 5) add("bulwark", wave / 4)
                if (wave >= 8) add("siege", 1)
            }
            "silent_standard" -> {
                add("bearer", 1 + wave / 6)
                if (wave >= 4) add("mender", 1)
                if (wave >= 8) add("warden", 1)
            }
            "keep_relay" -> {
                add("sapper", 1 + wave / 4)
                if (wave >= 5) add("siege", 1)
                if (wave >= 8) add("plated", 1)
            }
            "first_signal" -> if (wave >= 6) add("bulwark", 1)
            "common_defense" -> {
                add("courier", wave / 4)
                if (wave >= 4) add("plated", wave / 5)
                if (wave >= 6) add("siege", 1)
                if (wave >= 8) {
                    add("bearer", 1)
                    add("mender", 1)
                }
                if (wave >= 10) add("sapper", 1)
                if (wave >= 12) add("warden", 1)
            }
            "orchard_works" -> {
                add("courier", wave / 3)
                if (wave >= 5) add("bulwark", wave / 4)
                if (wave >= 9) add("sapper", 1)
            }
        }
        // The commander appears only when the wave number equals the mission's last wave in
        // common_defense.
        val finalWave =
            definition.id == "common_defense" && wave == definition.waves
        // The extra siege ensures a siege exists for the boss promotion below.
        if (finalWave) add("siege", 1)

        // Deterministic Fisher-Yates shuffle seeded per wave
        val rng = DeterministicRng(config.seed xor (wave.toLong() * 0x9E3779B97F4A7C15u.toLong()))
        for (index in kinds.lastIndex downTo 1) {
            val other = rng.nextBounded(index + 1)
            // Swaps via also: kinds[other] is read first, then overwritten with kinds[index], then
            // stored at index; lists of size 0 or 1 skip the loop.
            kinds[index] = kinds[other].also { kinds[other] = kinds[index] }
        }
        // On the final wave the last siege unit becomes the commander
        val bossIndex = if (finalWave) kinds.lastIndexOf("siege") else -1
        // The RNG draw order matters: moving this draw or the shuffle changes both results and the
        // captured preStream.
        val initialEntry = rng.nextBounded(map.entries.size)
        val preStream = rng.state
        return WavePlan(
            wave,
            preStream,
            kinds.mapIndexed { ordinal, kind ->
                val base = Catalog.enemy(kind, wave, config.difficulty)
                // Example: ordinal 3 gets offset 54; with two entries and initialEntry 1, ordinals
                // 0, 1, 2 use entries 1, 0, 1.
                SpawnSpec(
                    ordinal * 18,
                    kind,
                    (initialEntry + ordinal) % map.entries.size,
                    if (ordinal == bossIndex) Endgame.boss(base) else base
                )
            },
            "${definition.title} · wave $wave/${definition.waves}" +
                if (finalWave) " · Commander" else ""
        )
    }
}
