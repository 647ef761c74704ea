/*
 * Holds the tower, enemy and achievement tables and turns them into concrete numbers for a given
 * tier, branch, wave and difficulty. The family overload of stats builds base tower numbers from
 * the tier percent tables and growth levels, applies root-branch multipliers, then passes the
 * result through TowerEvolution. The TowerState overload wraps that result in mastery, progression
 * and skills, innermost first. asset totals what a tower has cost, and enemy scales a role's base
 * numbers by wave and difficulty. Unknown family ids throw through getValue, and unknown enemy
 * roles throw through error.
 */
package org.solteren.sim

object Catalog {
    val towers: LinkedHashMap<String, TowerDefinition> = linkedMapOf(
        "watch" to TowerDefinition("watch", "Watchpost", 80, 180, 12, 18, 2662, listOf("marksman", "repeater")),
        "mortar" to TowerDefinition("mortar", "Mortar", 120, 230, 42, 75, 3482, listOf("breacher", "scatter")),
        "relay" to TowerDefinition("relay", "Relay", 100, 150, 6, 30, 2458, listOf("frostlink", "arclink")),
        "lance" to TowerDefinition("lance", "Lance", 150, 170, 24, 45, 3277, listOf("needle", "volley")),
        "pulse" to TowerDefinition("pulse", "Pulse", 130, 200, 5, 45, 2048, listOf("lock", "echo")),
        "coil" to TowerDefinition("coil", "Coil", 145, 160, 10, 33, 2150, listOf("capacitor", "inductor")),
        "shredder" to TowerDefinition("shredder", "Shredder", 110, 220, 4, 6, 1536, listOf("saw", "drum")),
        "citadel" to TowerDefinition("citadel", "Citadel Array", 900, 1000, 70, 30, 4301, listOf("bastion", "siege_array"))
    )

    /**
     * Families in this set get an extra TowerEvolution.apply pass on their root branch, with true
     * as the third argument, before the full branch is applied.
     */
    private val expandedFamilies = setOf("lance", "pulse", "coil", "shredder")

    val enemyRoles: List<String> = listOf(
        "runner", "raider", "bulwark", "siege", "mender",
        "warden", "courier", "plated", "bearer", "sapper"
    )

    // Percentage of value, rounded up.
    fun ceilPercent(value: Long, percent: Int): Long = (value * percent + 99) / 100

    /**
     * Indexed by tier - 1, so only tiers 1 to 10 are valid and any other tier throws. For example,
     * tier 3 gives 190 percent of base HP.
     */
    private val hpTierPercent = intArrayOf(100, 140, 190, 250, 320, 400, 520, 680, 880, 1140)

    /**
     * Damage uses the same tier indexing as hpTierPercent, so tier 3 gives 220 percent of base
     * damage.
     */
    private val damageTierPercent = intArrayOf(100, 150, 220, 300, 400, 520, 700, 940, 1260, 1690)

    private val legacyAchievements: LinkedHashMap<String, String> = linkedMapOf(
        "long_watch" to "Long Watch: clear 50 Endless waves",
        "commander_hunter" to "Commander Hunter: defeat 3 commanders in one run",
        "million_damage" to "Million Damage: deal 1,000,000 tracked damage",
        "field_mechanic" to "Field Mechanic: repair 10,000 tracked HP",
        "armored_line" to "Armored Line: fit 5 armor packages in one run",
        "first_defense" to "First Defense \u2014 win a mission",
        "careful_hands" to "Careful Hands \u2014 win losing at most one tower",
        "crossroads" to "Crossroads \u2014 win on Pine and Basalt",
        "route_architect" to "Route Architect \u2014 finish maze wave 12",
        "endurance" to "Endurance \u2014 finish endless wave 30",
        "together" to "Together \u2014 win the expedition"
    )

    val expansionAchievements: LinkedHashMap<String, String> = linkedMapOf(
        "perfect_defense" to "Free Passage: win a mission with no leaks",
        "clean_defense" to "Hold Together: win a mission with no tower losses",
        "veteran_defense" to "Hard-Won Liberty: win an ordinary Veteran mission",
        "cartographer" to "Open Routes: win on six ordinary maps",
        "all_routes" to "The Unlisted Valley: win on every ordinary map",
        "first_contract" to "First Agreement: complete a special mission",
        "field_agent" to "Mutual Aid: complete four different special missions",
        "common_cause" to "Common Cause: complete all eight special missions",
        "mixed_battery" to "Many Hands: win with four ordinary tower families dealing damage",
        "lance_master" to "Line of Proof: deal 100,000 tracked Lance damage",
        "pulse_master" to "Room to Breathe: deal 50,000 tracked Pulse damage",
        "quartermaster" to "Built by Consent: build 100 towers across recorded runs"
    )

    /**
     * Map plus lets expansion entries win on duplicate keys, but the two tables shown share no
     * keys.
     */
    val achievementDescriptions: Map<String, String> = legacyAchievements + expansionAchievements

    /**
     * Total spend is the base price, plus one rounded-up percentage of that base for each upgrade,
     * plus 50 percent for any branch, plus the evolution surcharge when the branch counts as
     * evolved. Tier 1 with no branch returns exactly the price.
     */
    fun asset(family: String, tier: Int, branch: String?): Long {
        val baseCost = towers.getValue(family).price
        // For tier 1 the range is empty and the sum is 0. Tier 3 adds upgradePercent[0] and
        // upgradePercent[1], each taken from the base price rather than compounded.
        val upgrades = (1 until tier).sumOf { ceilPercent(baseCost, TowerEvolution.upgradePercent[it - 1]) }
        return baseCost + upgrades +
            (if (branch == null) 0L else ceilPercent(baseCost, 50)) +
            (if (TowerEvolution.evolved(branch)) ceilPercent(baseCost, TowerEvolution.EVOLUTION_PERCENT) else 0L)
    }

    /**
     * Adds the skill, mastery and armor spend on top of the build and branch cost.
     */
    fun asset(t: TowerState): Long =
        asset(t.family, t.tier, t.branch) + TowerSkills.investment(t) + TowerMastery.investment(t) +
            TowerArmor.investment(t)

    /**
     * Raw stats go first through mastery, then progression, then skills. Each stage sees the
     * previous stage's output.
     */
    fun stats(t: TowerState, growth: FrozenGrowth): TowerStats =
        TowerSkills.apply(t, TowerProgression.effective(t, TowerMastery.stats(t, stats(t.family, t.tier, t.branch, growth))))

    fun stats(family: String, tier: Int = 1, branch: String? = null, growth: FrozenGrowth = FrozenGrowth()): TowerStats {
        val base = towers.getValue(family)
        val citadel = family == "citadel"
        val tierIndex = tier - 1
        // The multiplication is done in Long so that it cannot overflow before the division by
        // 100.
        val tierHp = base.hp.toLong() * hpTierPercent[tierIndex] / 100

        // Level 1 gives 100 percent, and each level after that adds 2 percent.
        val commanderHpPercent = 100 + 2 * (growth.commanderLevel - 1)
        val citadelHpPercent = if (citadel) 100 + 2 * (growth.citadelLevel - 1) else 100
        // The citadel scales with its own level, every other tower with the commander's.
        var hp = (tierHp * (if (citadel) citadelHpPercent else commanderHpPercent) / 100).toInt()
        // Tier percent and citadel percent are both applied before the integer divisions. For
        // example, base damage 40 at tier 2 with citadel level 1 gives 40*150*100/100/100 = 60.
        // Towers other than the citadel use 100 here.
        var damage = (base.damage.toLong() * damageTierPercent[tierIndex] * (if (citadel) 100 + 2 * (growth.citadelLevel - 1) else 100) / 100 / 100).toInt()
        var interval = base.interval
        // Each tier after the first adds 256 to range, and the survey doctrine adds a flat 154.
        var range = base.range + tierIndex * 256 + if (growth.doctrine == "survey") 154 else 0
        var splash = when {
            family == "mortar" -> 922
            citadel -> 768
            family == "pulse" -> 819
            else -> 0
        }
        // Only mortar has a nonzero minimum, set to 1024.
        val minimum = if (family == "mortar") 1_024 else 0
        var slow = if (family == "relay" || family == "pulse") 20 else 0
        var ignoreArmor = if (family == "lance") 50 else 0
        var arc = family == "coil"
        var slowTicks = 45

        // Matching on the root means evolved branches also get their root's multipliers. Damage
        // truncates, while interval rounds up: for example, interval 18 under marksman becomes
        // (18*150+99)/100 = 27.
        when (TowerEvolution.root(branch)) {
            "marksman" -> { damage = damage * 165 / 100; interval = (interval * 150 + 99) / 100; range += 768; ignoreArmor = 50 }
            "repeater" -> { damage = damage * 78 / 100; interval = (interval * 65 + 99) / 100 }
            "breacher" -> { damage = damage * 140 / 100; splash = 614; ignoreArmor = 100 }
            "scatter" -> { damage = damage * 80 / 100; splash = 1_434 }
            "frostlink" -> { damage = damage * 70 / 100; slow = 40; slowTicks = 60 }
            "arclink" -> { arc = true; slowTicks = 45; slow = 0 }
            "bastion" -> { hp = hp * 135 / 100; interval = (interval * 115 + 99) / 100 }
            "siege_array" -> { damage = damage * 135 / 100; hp = hp * 85 / 100; splash = splash * 120 / 100 }
            else -> {}
        }
        // Damage and interval are floored at 1 so that truncating multipliers never produce zero.
        // The final argument is 3 for lance and 0 for every other family.
        val expanded = TowerStats(
            hp, damage.coerceAtLeast(1), interval.coerceAtLeast(1), range,
            splash, minimum, slow, slowTicks, ignoreArmor, arc, if (family == "lance") 3 else 0
        )
        // The full branch is applied last, on top of any root pass.
        val rooted = if (family in expandedFamilies) TowerEvolution.apply(TowerEvolution.root(branch), expanded, true) else expanded
        return TowerEvolution.apply(branch, rooted)
    }

    fun heroStats(growth: FrozenGrowth, moving: Boolean = false, training: Int = 0): TowerStats {
        // Each training point adds 30 percent HP and 40 percent damage. Moving doubles the
        // interval from 24 to 48.
        return TowerStats(heroMax(growth) * (100 + training * 30) / 100, heroDamage(growth) * (100 + training * 40) / 100, if (moving) 48 else 24, 2_048)
    }

    /**
     * maraLevel 1 gives 380, and each further level adds 3 percent. Level 11 gives 380*130/100 =
     * 494.
     */
    fun heroMax(growth: FrozenGrowth): Int = 380 * (100 + 3 * (growth.maraLevel - 1)) / 100
    fun heroDamage(growth: FrozenGrowth): Int = 24 * (100 + 3 * (growth.maraLevel - 1)) / 100

    fun enemy(role: String, wave: Int, difficulty: Difficulty): EnemyStats {
        val base = when (role) {
            "runner" -> EnemyStats(34, 973, 0, 5, 1)
            "raider" -> EnemyStats(72, 614, 1, 8, 1)
            "bulwark" -> EnemyStats(205, 410, 6, 16, 3)
            "siege" -> EnemyStats(155, 338, 2, 22, 2, 24)
            "mender" -> EnemyStats(100, 460, 1, 24, 2)
            "warden" -> EnemyStats(145, 410, 4, 28, 2)
            "courier" -> EnemyStats(27, 1_320, 0, 8, 3)
            "plated" -> EnemyStats(280, 280, 12, 22, 3)
            "bearer" -> EnemyStats(125, 430, 1, 24, 2)
            "sapper" -> EnemyStats(110, 450, 0, 20, 2, 45)
            else -> error("Unknown enemy")
        }
        // The step is clamped to 0 through 100000, so wave 0 or below scales like wave 1.
        val step = (wave - 1).toLong().coerceIn(0, 100_000)
        val levelScale = when (difficulty) {
            Difficulty.RELAXED -> 100L
            // Scaling starts after step 19 and gains a second slope after step 24. At wave 30
            // (step 29) the result is 100 + 10*3 + 5*4 = 150.
            Difficulty.STANDARD -> 100L + (step - 19L).coerceIn(0L, 30L) * 3L + (step - 24L).coerceIn(0L, 60L) * 4L
            Difficulty.VETERAN -> 100L + (step - 19L).coerceIn(0L, 40L) * 5L + (step - 24L).coerceIn(0L, 60L) * 6L
        }
        // Growth is quadratic in step and then capped at 1,000,000. At step 29 the value is 100 +
        // 319 + 841/3 = 699, and under STANDARD it becomes 699*150/100 = 1048.
        val generatedScale = ((100 + step * 11 + step * step / 3L) * levelScale / 100).coerceAtMost(1_000_000)
        // Armor rises by 1 for every 8 steps.
        val armorGrowth = (step / 8).coerceAtMost(100_000).toInt()
        return base.copy(
            hp = (base.hp * generatedScale / 100 * difficulty.hpPercent / 100).coerceIn(1, 10_000_000).toInt(),
            speed = base.speed * (100 + (step / 4).coerceAtMost(25).toInt()) / 100,
            armor = base.armor + armorGrowth,
            siegeDamage = ((if (role == "sapper") 45 else 24) * (100 + step * 3) / 100).coerceAtMost(1_000_000).toInt()
        )
    }
}
