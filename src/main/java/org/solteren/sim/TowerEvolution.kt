/*
 * Holds the tower evolution tree as a table keyed by option id, where each option belongs to a
 * tower family and is either a root (no parent) or an evolution under a root. choices and
 * needsChoice read a TowerState's family, tier and branch to decide what to offer and whether a
 * pick is pending. valid checks a stored family, tier and branch combination, and apply folds the
 * chosen option into TowerStats. Roots open at tier 2 and evolutions at tier 4.
 */
package org.solteren.sim

object TowerEvolution {
    const val EVOLUTION_PERCENT = 90
    const val MAX_TIER = 10
    val upgradePercent = listOf(90, 150, 220, 310, 420, 550, 720, 930, 1200)

    /**
     * Built by associateBy, so each id must be unique, since a repeated id would keep only the
     * last entry. Every parent named here is a root of the same family, which choices relies on
     * when it lists a root's children.
     */
    val options: Map<String, EvolutionOption> = listOf(
        EvolutionOption("needle", "lance", null, "Needle", "Heavier armor-piercing shots with extra reach", damage = 125, interval = 115, range = 512, ignoreArmor = 80),
        EvolutionOption("volley", "lance", null, "Volley", "Faster line attacks with lighter hits", 80, 70),
        EvolutionOption("lock", "pulse", null, "Lock", "Stronger slow around a smaller impact", 80, splash = 75, slow = 15),
        EvolutionOption("echo", "pulse", null, "Echo", "Broader suppression pulses", 80, splash = 150),
        EvolutionOption("capacitor", "coil", null, "Capacitor", "Heavier chains with slower recharge", 155, 145),
        EvolutionOption("inductor", "coil", null, "Inductor", "Faster chains with lighter hits", 75, 65),
        EvolutionOption("saw", "shredder", null, "Saw", "Cuts through some armor with slower fire", 140, 150, ignoreArmor = 45),
        EvolutionOption("drum", "shredder", null, "Drum", "Wider close-range coverage with lighter hits", 80, range = 512),
        EvolutionOption("rail", "lance", "needle", "Rail", "Full armor bypass and heavy impacts", 140, 125, ignoreArmor = 100),
        EvolutionOption("horizon", "lance", "needle", "Horizon", "Longer reach and firing lines", range = 1024),
        EvolutionOption("phalanx", "lance", "volley", "Phalanx", "Pierces up to five aligned enemies", pierce = 5),
        EvolutionOption("salvo", "lance", "volley", "Salvo", "Faster line attacks", 85, 70),
        EvolutionOption("stasis", "pulse", "lock", "Stasis", "Stronger suppression around each impact", slow = 15),
        EvolutionOption("afterglow", "pulse", "lock", "Afterglow", "Slowing lasts longer", slowTicks = 90),
        EvolutionOption("resonance", "pulse", "echo", "Resonance", "Larger pulse radius", splash = 135),
        EvolutionOption("rhythm", "pulse", "echo", "Rhythm", "More frequent suppression", interval = 65),
        EvolutionOption("surge", "coil", "capacitor", "Surge", "Stronger chain impacts", 150, 115),
        EvolutionOption("conduit", "coil", "capacitor", "Conduit", "Longer jumps between enemies", chainRange = 614),
        EvolutionOption("network", "coil", "inductor", "Network", "A fourth chain target", chainCount = 4),
        EvolutionOption("oscillator", "coil", "inductor", "Oscillator", "Faster discharge cycles", 85, 70),
        EvolutionOption("cutter", "shredder", "saw", "Cutter", "Greater armor bypass", ignoreArmor = 80),
        EvolutionOption("redoubt", "shredder", "saw", "Redoubt", "Reinforced hull for close defense", hp = 160),
        EvolutionOption("sentry", "shredder", "drum", "Sentry", "More reach around the gate", range = 768),
        EvolutionOption("cyclone", "shredder", "drum", "Cyclone", "Faster close-range fire", 85, 65),
        EvolutionOption("marksman", "watch", null, "Marksman", "Long range, heavy single hits, slower fire"),
        EvolutionOption("repeater", "watch", null, "Repeater", "Faster fire, lighter hits, unchanged range"),
        EvolutionOption("breacher", "mortar", null, "Breacher", "Heavy armor-piercing primary hit, smaller blast"),
        EvolutionOption("scatter", "mortar", null, "Scatter", "Wider splash, lighter hits"),
        EvolutionOption("frostlink", "relay", null, "Frostlink", "Stronger, longer slow, lower damage"),
        EvolutionOption("arclink", "relay", null, "Arc", "Chains to three targets, trades away slowing"),
        EvolutionOption("bastion", "citadel", null, "Bastion", "Stronger hull, slower attacks"),
        EvolutionOption("siege_array", "citadel", null, "Siege Array", "Heavier blasts, lighter hull"),
        EvolutionOption("deadeye", "watch", "marksman", "Deadeye", "Full armor bypass and heavier shots; slower fire", 145, 125, ignoreArmor = 100),
        EvolutionOption("lookout", "watch", "marksman", "Lookout", "Extra range and faster shots", interval = 80, range = 1024),
        EvolutionOption("gatling", "watch", "repeater", "Gatling", "Rapid fire with lighter individual hits", 80, 60),
        EvolutionOption("rifle_battery", "watch", "repeater", "Rifle Battery", "Heavier shots with partial armor bypass", 145, 110, ignoreArmor = 50),
        EvolutionOption("demolisher", "mortar", "breacher", "Demolisher", "Much heavier primary impacts; slower reload", 160, 125),
        EvolutionOption("close_defense", "mortar", "breacher", "Close Defense", "Fires at close range and gains a stronger hull", hp = 135, minimum = 0),
        EvolutionOption("saturation", "mortar", "scatter", "Saturation", "Huge blast radius with lighter hits", 80, splash = 150),
        EvolutionOption("fragmentation", "mortar", "scatter", "Fragmentation", "Concentrated damage in a smaller blast", 155, splash = 70),
        EvolutionOption("deep_freeze", "relay", "frostlink", "Deep Freeze", "Stronger slowing; lower direct damage", 70, slow = 20),
        EvolutionOption("long_winter", "relay", "frostlink", "Long Winter", "Long-lasting slowing with extra reach", range = 768, slowTicks = 60),
        EvolutionOption("overcharge", "relay", "arclink", "Overcharge", "Heavier chain hits; slower discharge", 170, 130),
        EvolutionOption("rapid_arc", "relay", "arclink", "Rapid Arc", "Frequent chains with lighter hits", 80, 60),
        EvolutionOption("bulwark", "citadel", "bastion", "Bulwark", "Greatly reinforced hull", hp = 160),
        EvolutionOption("guardian", "citadel", "bastion", "Guardian", "Long reach and faster defensive fire", interval = 85, range = 1024),
        EvolutionOption("earthshaker", "citadel", "siege_array", "Earthshaker", "Wider, heavier blasts; slower reload", 120, 120, splash = 150),
        EvolutionOption("penetrator", "citadel", "siege_array", "Penetrator", "Full armor bypass and concentrated impacts", 150, splash = 65, ignoreArmor = 100),
    ).associateBy { it.id }

    // Options in the focus lane; every other option belongs to the coverage & speed lane.
    private val focused = setOf(
        "needle", "lock", "capacitor", "saw",
        "rail", "phalanx", "stasis", "resonance", "surge", "network", "cutter", "sentry",
        "marksman", "breacher", "frostlink", "bastion",
        "deadeye", "rifle_battery", "demolisher", "fragmentation", "deep_freeze", "overcharge", "bulwark", "penetrator")

    /**
     * Lane 0 is the focus lane and 1 is everything else, including ids absent from the table.
     * choices sorts on this number, so focus options come first.
     */
    fun lane(id: String) = if (id in focused) 0 else 1
    fun laneLabel(id: String): String = if (lane(id) == 0) "◆ Focus" else "◇ Coverage & speed"
    /**
     * Maps an evolved branch to the root it grew from, so "rail" gives "needle". A root id, an
     * unknown id or null comes back unchanged.
     */
    fun root(branch: String?): String? = options[branch]?.parent ?: branch
    fun evolved(branch: String?): Boolean = options[branch]?.parent != null

    fun choices(t: TowerState): List<EvolutionOption> {
        val family = options.values.filter { it.family == t.family }
        val available = when {
            // An evolved tower may switch to any other evolved option of its family, including
            // those under the other root, so an evolved "rail" lance sees horizon, phalanx and
            // salvo.
            evolved(t.branch) -> family.filter { it.parent != null && it.id != t.branch }
            // A root branch at tier 4 or more offers only that root's children. With no branch the
            // tower falls through to the root list even past tier 4, so a root must be picked
            // before an evolution.
            t.tier >= 4 && t.branch != null -> family.filter { it.parent == t.branch }
            else -> family.filter { it.parent == null && it.id != t.branch }
        }
        // Sorts by lane, then by parent id, with roots mapped to an empty string. For a pulse
        // tower on "lock" at tier 4, this puts stasis (focus) before afterglow.
        return available.sortedWith(compareBy({ lane(it.id) }, { it.parent.orEmpty() }))
    }

    /**
     * Pending at tier 2 or 3 when no root is chosen, and from tier 4 whenever the branch is not
     * evolved, which covers both a root and no branch. For example, "echo" at tier 3 gives false
     * and "echo" at tier 4 gives true.
     */
    fun needsChoice(t: TowerState): Boolean =
        (t.tier >= 2 && t.branch == null) || (t.tier >= 4 && !evolved(t.branch))

    /**
     * Checks a stored combination rather than offering choices: a null branch passes at any tier
     * in range, while an unknown id or one from another family fails.
     */
    fun valid(family: String, tier: Int, branch: String?): Boolean {
        if (tier !in 1..MAX_TIER) return false
        if (branch == null) return true
        val option = options[branch] ?: return false
        // Roots need tier 2 and evolutions need tier 4, matching the gates in choices and
        // needsChoice.
        return option.family == family && if (option.parent == null) tier >= 2 else tier >= 4
    }

    /**
     * Returns stats unchanged when the branch is null or unknown, or when it is a root and
     * includeRoot is false.
     */
    fun apply(branch: String?, stats: TowerStats, includeRoot: Boolean = false): TowerStats {
        val option = options[branch]?.takeIf { includeRoot || it.parent != null } ?: return stats
        with(stats) {
            // Percentage fields truncate through integer division, except interval, which rounds
            // up via the +99 term: 33 at 70 percent gives (2310 + 99) / 100 = 24. Damage and
            // interval stay at least 1, while range, chainRange and slowTicks add on. Slow adds
            // but is capped at 65, and the nullable option fields replace the current value only
            // when set.
            return copy(
                maxHp = maxHp * option.hp / 100,
                damage = (damage * option.damage / 100).coerceAtLeast(1),
                interval = ((interval * option.interval + 99) / 100).coerceAtLeast(1),
                range = range + option.range,
                splash = splash * option.splash / 100,
                minimum = option.minimum ?: minimum,
                slow = (slow + option.slow).coerceAtMost(65),
                slowTicks = slowTicks + option.slowTicks,
                ignoreArmor = option.ignoreArmor ?: ignoreArmor,
                pierce = option.pierce ?: pierce,
                chainCount = option.chainCount ?: chainCount,
                chainRange = chainRange + option.chainRange)
        }
    }

    /**
     * No wave requirement through tier 6. From tier 7 it starts at 25 and rises by 5 per tier, so
     * tier 10 needs 40.
     */
    fun requiredWaves(tier: Int): Int = if (tier <= 6) 0 else 25 + (tier - 7) * 5
}
