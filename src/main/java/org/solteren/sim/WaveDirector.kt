/*
 * Builds a reproducible enemy wave. Role counts grow with the wave number, some units become
 * variants, and the list is shuffled and may be sorted by priority. Each unit then gets a spawn
 * tick, an entry and its stats. One generator, seeded per wave and stage, makes every random draw,
 * so the order of its draws fixes each plan.
 */
package org.solteren.sim

object WaveDirector {
    fun plan(
        seed: Long, wave: Int, difficulty: Difficulty, map: MapDefinition,
        stage: Int = 0, rulesVersion: Int = 1,
    ): WavePlan {
        require(wave > 0)
        // Mixing wave and stage into the seed gives each wave its own reproducible stream.
        val waveSeed = DeterministicRng(seed xor (wave.toLong() * -7046029254386353131L) xor (stage.toLong() shl 32) xor 1L).nextLong()
        val rng = DeterministicRng(waveSeed)
        // Groups fill in this order; at wave 10 the counts are 20, 9, 2 and 1.
        val composition = linkedMapOf(
            "runner" to (5L + wave.toLong() * 3 / 2).coerceAtMost(65).toInt(),
            "raider" to ((wave - 2L) * 6 / 5).coerceIn(0, 35).toInt(),
            "bulwark" to if (wave < 5) 0 else ((wave - 5L) / 3 + 1).coerceAtMost(12).toInt(),
            "siege" to if (wave < 7) 0 else ((wave - 7L) / 4 + 1).coerceAtMost(8).toInt(),
        )
        val intel = when {
            wave % 4 == 0 -> {
                // Both lists are built alike, so the draw stays in range; wave 8 picks among three
                // roles.
                val focus = buildList {
                    add("runner")
                    if (wave >= 5) add("bulwark")
                    if (wave >= 7) add("siege")
                }[rng.nextBounded(buildList {
                    add("runner")
                    if (wave >= 5) add("bulwark")
                    if (wave >= 7) add("siege")
                }.size)]
                composition[focus] = composition.getValue(focus) + if (focus == "runner") 5 else if (focus == "bulwark") 2 else 1
                when (focus) {
                    "runner" -> "Runner rush"
                    "bulwark" -> "Armor column"
                    else -> "Siege patrol — defenses will be attacked"
                }
            }
            composition.getValue("siege") > 0 -> "Siege crawlers attack towers and the relay"
            else -> "Standard approach"
        }
        val groups = mutableListOf<String>()
        // The 120 cap trims from the end, so siege entries are cut first.
        composition.forEach { (role, count) -> repeat(count) { if (groups.size < 120) groups += role } }
        // Swaps the earliest runners before the shuffle: one at wave 26, two from wave 38, at most
        // four.
        if (wave >= 26) repeat(minOf((wave - 26) / 12 + 1, 4)) {
            val index = groups.indexOf("runner")
            if (index >= 0) groups[index] = "mender"
        }
        if (wave >= 28) repeat(minOf((wave - 28) / 12 + 1, 4)) {
            val index = groups.indexOf("runner")
            if (index >= 0) groups[index] = "warden"
        }
        // At wave 14, (14 - 6) / 8 + 2 gives three couriers; rulesVersion below 2 skips these
        // swaps.
        if (rulesVersion >= 2) {
            if (wave >= 6) planReplace(groups, "runner", "courier", minOf((wave - 6) / 8 + 2, 8))
            if (wave >= 10) planReplace(groups, "bulwark", "plated", minOf((wave - 10) / 12 + 1, 4))
            if (wave >= 14) planReplace(groups, "siege", "sapper", minOf((wave - 14) / 12 + 1, 3))
            if (wave >= 18) planReplace(groups, "raider", "bearer", minOf((wave - 18) / 12 + 1, 3))
        }
        // Fisher–Yates shuffle on the wave's generator.
        for (index in groups.lastIndex downTo 1) {
            val swap = rng.nextBounded(index + 1)
            val value = groups[index]
            groups[index] = groups[swap]
            groups[swap] = value
        }
        // Focus-wave intel is carried over into the pacing summary
        val rotation = if (wave % 4 == 0) intel else null
        var cadence = if (difficulty == Difficulty.RELAXED) 15 else 12
        // Early waves and RELAXED keep the intel text; other waves sort by a priority chosen from
        // wave % 3.
        val briefing = when {
            wave < (if (difficulty == Difficulty.VETERAN) 8 else 12) || difficulty == Difficulty.RELAXED -> intel
            else -> {
                var summary = ""
                val priority = when (wave % 3) {
                    0 -> listOf("runner", "raider", "bulwark", "siege").also {
                        summary = "Runner packs · slow wounded sprinters"
                    }
                    1 -> listOf("bulwark", "raider", "runner", "siege").also {
                        summary = "Armor column · heavy hits and sustained coverage"
                    }
                    else -> listOf("bulwark", "siege", "raider", "runner").also {
                        summary = "Siege escort · prioritize tower attackers"
                    }
                }
                // Keys are twice the priority index, so support roles (key 1) follow the first
                // priority; variants count as their base role, and the stable sort keeps shuffled
                // order among ties.
                if (groups.size > 1) groups.sortWith(compareBy<String> { role ->
                    if (EnemyTraits.support(role)) 1 else priority.indexOf(
                        when (role) { "sapper" -> "siege"; "plated" -> "bulwark"; "courier" -> "runner"; else -> role },
                    ).coerceAtLeast(0) * 2
                })
                // Normal difficulty slows to 15, then 13 from wave 20; VETERAN uses 12, then 10.
                cadence = if (difficulty == Difficulty.VETERAN) if (wave >= 20) 10 else 12 else if (wave >= 20) 13 else 15
                if (rotation != null) "$summary · $rotation" else summary
            }
        }
        val eliteRole = Endgame.eliteRole(wave)
        val headline = if (eliteRole == null) briefing else {
            // Counts only elites that can spawn, matching the spawn loop's cap.
            val elites = minOf(Endgame.eliteCount(wave), groups.count { it == eliteRole })
            "Elite ${eliteRole.replaceFirstChar(Char::uppercase)} pack · $elites hardened enemies · triple bounty · $briefing"
        }
        if (wave >= 40 && difficulty != Difficulty.RELAXED) cadence = if (difficulty == Difficulty.VETERAN) 8 else 10
        // Waves 30, 40 and so on make the last siege in spawn order a boss, if any siege remains.
        val boss = if (wave >= 30 && wave % 10 == 0) groups.indexOfLast { it == "siege" } else -1
        val announcedHeadline = if (boss >= 0) "Commander · $headline" else headline
        var spawnIndex = 0
        var eliteSpawned = 0
        val latePacing = wave >= if (difficulty == Difficulty.VETERAN) 8 else 12
        // Drawn after the shuffle; reordering draws changes every plan for a seed.
        val entryOffset = rng.nextBounded(map.entries.size)
        // Every third late wave spawns in bursts of five, six ticks apart: with cadence 12, index
        // 7 lands at 1 * 36 + 2 * 6 = 48.
        val spawns = groups.map { enemy ->
            val tick = if (latePacing && difficulty != Difficulty.RELAXED && wave % 3 == 0) {
                (spawnIndex / 5) * (cadence + 24) + (spawnIndex % 5 * 6)
            } else spawnIndex * cadence
            var stats = Catalog.enemy(enemy, wave, difficulty)
            val elite = enemy == eliteRole && eliteSpawned < Endgame.eliteCount(wave)
            if (elite) eliteSpawned += 1
            // Entries rotate from a random offset: with three entries and offset 2, spawns use 2,
            // 0, 1, 2.
            val entry = (entryOffset + spawnIndex) % map.entries.size
            // A boss never also gets elite stats.
            if (spawnIndex == boss) stats = Endgame.boss(stats) else if (elite) stats = Endgame.elite(stats, enemy)
            SpawnSpec(tick, enemy, entry, stats).also { spawnIndex += 1 }
        }
        return WavePlan(wave, waveSeed, spawns, announcedHeadline)
    }

    /**
     * Replaces the first count matches; repetitions after none remain do nothing.
     */
    private fun planReplace(list: MutableList<String>, from: String, to: String, count: Int) {
        repeat(count) { list.indexOf(from).let { index -> if (index >= 0) list[index] = to } }
    }
}
