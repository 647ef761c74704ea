/*
 * Builds the in-game guide into a caller-supplied LinearLayout: a row of tabs, then one page
 * chosen by the family string. render decodes that string ("towers", "foes", "world",
 * "enemy:<role>" or a tower family key, any of them optionally prefixed with "lore:") and hands
 * off to one page builder. The pages read their numbers from Catalog, TowerEvolution, Endgame and
 * EnemyTraits, while the prose comes from the stories map and WorldLore. Buttons only report
 * choices through onFamily and onTier, and collapsible sections get onResize. The screen keeps no
 * selection state of its own, so each render reflects only its arguments.
 */
package org.solteren.game

import android.graphics.drawable.GradientDrawable
import android.widget.ImageView
import android.widget.LinearLayout
import java.util.Locale
import org.solteren.sim.Catalog
import org.solteren.sim.Difficulty
import org.solteren.sim.Endgame
import org.solteren.sim.EnemyStats
import org.solteren.sim.EnemyTraits
import org.solteren.sim.FrozenGrowth
import org.solteren.sim.Maps
import org.solteren.sim.TowerArmor
import org.solteren.sim.TowerEvolution
import org.solteren.sim.TowerState
import org.solteren.sim.TowerStats

/** Reference-backed tower summaries without duplicating the simulator's balance tables. */
internal class TowerGuideScreen(private val u: UiWidgets) {
    /**
     * Three texts shown by tower() under the "Role", "Use it for" and "Watch for" headings.
     */
    private data class Story(val purpose: String, val strength: String, val caution: String)

    /**
     * The keys also act as the set of tower detail pages that render recognises. overview() calls
     * getValue for every Catalog.towers key plus "mara", so each catalog family needs an entry
     * here or that page throws.
     */
    private val stories = mapOf(
        "watch" to Story("Automatic single-target fire.", "Reliable against scattered enemies; focus fire on siege or support units.", "One shot hits one enemy. Crowds can overwhelm a lone post."),
        "mortar" to Story("Explosive shells damage enemies around the impact.", "Clustered enemies; Breacher also counters armor on the primary target.", "Cannot hit within one tile unless evolved into Close Defense. Slow reloads leave gaps."),
        "relay" to Story("Automatic slowing pulses; Arc trades slowing for chain damage.", "Give neighboring towers more time to fire. Arc reaches up to three enemies.", "Low direct damage. Several slow effects do not simply add together."),
        "lance" to Story("Pierces a narrow line of up to three enemies.", "Straight approaches and armored formations; later victims take less damage.", "Enemies beside the firing line escape the shot. Position the tower along a road."),
        "pulse" to Story("Small area impacts slow every victim.", "Groups near bends where other towers have time to fire.", "Low damage. Pair suppression with a damage tower. Stronger slows replace weaker ones; weaker hits cannot extend a stronger effect."),
        "coil" to Story("Chains between up to three nearby enemies.", "Packed groups that are too spread out for one small blast.", "Shorter reach and weaker single-target fire than a Watchpost."),
        "shredder" to Story("Rapid fire at very short range.", "Fast, lightly armored enemies approaching a gate or tight bend.", "Armor absorbs much of each light hit. Use penetration or heavy shots against plated enemies."),
        "citadel" to Story("A durable stationary battery with splash damage.", "A powerful center for a concentrated defense; available from wave 12.", "Only one per run. A live Citadel cannot be salvaged; protect its investment."),
        "mara" to Story("A mobile defender who attacks nearby enemies automatically.", "Move her toward a threatened approach or pull her out to recover.", "Short range. Contact and siege attacks hurt her; moving slows her rate of fire."),
    )

    /**
     * The tier argument does double duty. Tower pages clamp it to a tier, while enemy pages read
     * it unclamped as a wave number.
     */
    fun render(
        c: LinearLayout,
        family: String,
        tier: Int,
        onFamily: (String) -> Unit,
        onTier: (Int) -> Unit,
        onResize: () -> Unit,
    ) {
        // Only one "lore:" prefix is stripped. For example, "lore:enemy:siege" gives page
        // "enemy:siege" with lore true, and that page is routed to enemy() in lore mode.
        val page = family.removePrefix("lore:")
        val lore = family.startsWith("lore:")
        u.add(c, u.row().apply {
            listOf("Towers" to "towers", "Enemies" to "foes", "Valley lore" to "world")
                .forEach { (text, key) ->
                    val icon = when (key) { "foes" -> R.drawable.ic_next_wave; "world" -> R.drawable.ic_info; else -> R.drawable.ic_watch }
                    val button = u.iconButton(icon, contentDescription = text) { onFamily(key) }
                    button.tag = "guide-tab:$key"
                    // The towers tab stays highlighted both on the overview and on any single
                    // tower page. The enemies tab does the same for "enemy:" pages.
                    button.isSelected = when (key) {
                        "towers" -> page == "towers" || page in stories
                        "foes" -> page == "foes" || page.startsWith("enemy:")
                        else -> page == "world"
                    }
                    button.tooltipText = text
                    u.weighted(this, button)
                }
        })
        // These checks run before the stories lookup. As a result, "lore:towers" or "lore:foes"
        // simply render the ordinary page, and the lore flag is ignored.
        if (page == "world") { world(c, onResize); return }
        // For example, a value of 40 left over from the enemy wave presets is clamped to
        // TowerEvolution.MAX_TIER here.
        if (page == "towers") { overview(c, tier.coerceIn(1, TowerEvolution.MAX_TIER), onFamily, onTier); return }
        if (page == "foes") { enemies(c, tier, onFamily, onTier); return }
        // The raw tier is passed on, so the enemy page shows the selected wave.
        if (page.startsWith("enemy:")) { enemy(c, page.removePrefix("enemy:"), tier, lore, onFamily); return }
        // Unrecognised keys fall back to the towers overview instead of failing.
        if (page !in stories) { overview(c, tier.coerceIn(1, TowerEvolution.MAX_TIER), onFamily, onTier); return }
        u.add(c, u.row().apply {
            // The two buttons switch between "page" and "lore:page". The selected one is found by
            // comparing against the unstripped family, so only the button for the current mode is
            // highlighted.
            listOf("Stats & tactics" to page, "Lore" to "lore:$page").forEach { (text, key) ->
                u.button(text) { onFamily(key) }.also { it.tag = "guide-detail:$text"; it.isSelected = key == family }.also { u.weighted(this, it) }
            }
        })
        if (lore) {
            // getValue throws if WorldLore has no entry for a family that stories lists.
            val s = WorldLore.families.getValue(page)
            text(c, UiPresenter.family(page), true)
            text(c, s.subtitle, true); text(c, s.story); text(c, s.evolution)
            // The "mara" page shows only its text here and never queries TowerEvolution.
            if (page != "mara") {
                val base = Catalog.stats(page, 4)
                // A synthetic tier-4 state, with id 0, no cell and zero salvage basis, built only
                // as a query for TowerEvolution.choices. Tier 4 is used because tower() tells
                // players that evolutions open at tier 4.
                val parent = TowerState(id = 0L, cell = null, family = page, tier = 4, maxHp = base.maxHp, hp = base.maxHp, salvageBasis = 0L)
                for (branch in TowerEvolution.choices(parent)) {
                    text(c, branch.name, true); text(c, WorldLore.branches.getValue(branch.id))
                    // Copying the parent with the branch set asks for that branch's evolutions,
                    // which are listed under it.
                    for (evolution in TowerEvolution.choices(parent.copy(branch = branch.id)))
                        { text(c, evolution.name, true); text(c, WorldLore.branches.getValue(evolution.id)) }
                }
            }
            return
        }
        // Clamped again because tower() indexes upgradePercent by tier.
        tower(c, page, tier.coerceIn(1, TowerEvolution.MAX_TIER), onTier, onResize)
    }

    /**
     * Builds a single tower page: header, story card, tier picker, stats, the next-tier cost, then
     * branch and evolution previews. Mara leaves early, after the story card, to the hero section.
     */
    private fun tower(c: LinearLayout, family: String, tier: Int, onTier: (Int) -> Unit, onResize: () -> Unit) {
        // Safe here because render only calls this for pages found in stories.
        val s = stories.getValue(family)
        u.add(c, u.row().apply {
            gravity = android.view.Gravity.CENTER_VERTICAL
            // The icon is decorative and hidden from accessibility services, since the heading
            // beside it already names the family.
            if (family != "mara") addView(ImageView(u.context).apply { setImageResource(TowerIcons.family(family)); importantForAccessibility = android.view.View.IMPORTANT_FOR_ACCESSIBILITY_NO }, LinearLayout.LayoutParams(u.dp(48), u.dp(48)))
            addView(u.heading(UiPresenter.family(family)), LinearLayout.LayoutParams(0, -2, 1f))
        })
        u.add(c, card().apply {
            text(this, "Role", true); text(this, s.purpose)
            text(this, "Use it for", true); text(this, s.strength)
            text(this, "Watch for", true); text(this, s.caution)
        })
        // Mara has no tiers or branches, so the rest of this page does not apply.
        if (family == "mara") { hero(c, onResize); return }
        text(c, "Upgrade timeline", true)
        tierButtons(c, tier, onTier)
        // For example, tier 3 reads "Optional specialization" and tier 8 falls to "Endless tier".
        // The MAX_TIER case is checked before else, so the top tier gets its own label.
        text(c, when (tier) { 1 -> "Build the core tower"; 2, 3 -> "Optional specialization"; 4, 5 -> "Optional evolution"; 6 -> "Highest mission tier"; TowerEvolution.MAX_TIER -> "Endless tier · mastery available"; else -> "Endless tier" }, true)
        stats(c, Catalog.stats(family, tier))
        text(c, "Reference stats: starting profile, before veteran and mastery bonuses.")
        text(c, "Every tier adds damage, hull strength and 0.25 tiles of reach. Branching is optional: an unbranched tower can reach tier 10.")
        if (tier < TowerEvolution.MAX_TIER) {
            // The price is a ceiling percentage of the family's build price, indexed by the
            // current tier. Going from tier 3 to tier 4 uses upgradePercent[2]. The guard above
            // keeps the index at or below MAX_TIER - 2.
            val next = Catalog.ceilPercent(Catalog.towers.getValue(family).price, TowerEvolution.upgradePercent[tier - 1])
            // Asks for the wave gate of the target tier. A result of 0 means no gate, and the
            // suffix is left out.
            val waves = TowerEvolution.requiredWaves(tier + 1)
            text(c, "Next tier: $next credits" + if (waves > 0) " · clear $waves waves" else "")
        }
        expandable(c, "How upgrades work", onResize) {
            text(it, "Upgrades keep the same health percentage, not full health. The tower cannot fire during its 2-second refit; a branch change takes 3 seconds. Repair separately when damaged.")
            text(it, "Endless tiers unlock after cleared waves: " + (7..10).joinToString(" · ") { next -> "$next at ${TowerEvolution.requiredWaves(next)}" } + ".")
            text(it, "At tier 10, buy up to 20 mastery ranks. Power adds 10% of pre-mastery damage per rank. Fortify adds 15% of pre-mastery hull strength and 1 percentage point of resistance. The first rank needs 40 cleared waves; each later rank needs 5 more.")
        }
        text(c, "Branch paths · always optional", true)
        // Branches open at tier 2, so a tier-1 view previews tier-2 numbers.
        val basic = Catalog.stats(family, maxOf(2, tier))
        // This parent is also reused by the armor section below, whose cost text describes a
        // per-family price.
        val parent = TowerState(id = 0L, cell = null, family = family, tier = maxOf(2, tier), maxHp = basic.maxHp, hp = basic.maxHp, salvageBasis = 0L)
        for (branch in TowerEvolution.choices(parent)) {
            u.add(c, card().apply {
                text(this, "${TowerEvolution.laneLabel(branch.id)} · ${branch.name}", true)
                // A fresh FrozenGrowth keeps earned bonuses out of the comparison. Only the first
                // four delta entries are shown, so the card stays short.
                text(this, UiPresenter.branchDelta(parent, branch.id, FrozenGrowth()).take(4).joinToString(" · "))
                expandable(this, "Explore ${branch.name}", onResize) { body ->
                    text(body, branch.role)
                    text(body, "Available from tier 2. The numbers above compare the same tier before specialization.")
                    // Stats are recomputed with the branch applied and at tier 4 or higher. The
                    // evolution deltas therefore start from the branched parent's own hull, not
                    // from the unbranched one.
                    val advancedStats = Catalog.stats(family, maxOf(4, tier), branch.id)
                    val advanced = parent.copy(tier = maxOf(4, tier), branch = branch.id, maxHp = advancedStats.maxHp, hp = advancedStats.maxHp)
                    for (second in TowerEvolution.choices(advanced)) {
                        text(body, "↳ ${TowerEvolution.laneLabel(second.id)} · ${second.name}", true)
                        text(body, UiPresenter.branchDelta(advanced, second.id, FrozenGrowth()).take(4).joinToString(" · "))
                        text(body, second.role)
                    }
                    text(body, "Evolutions open at tier 4. Their changes build on this parent branch; the deltas compare parent versus evolution at the same tier.")
                }
            })
        }
        expandable(c, "Armor, repairs & experience", onResize) {
            text(it, "Armor costs ${TowerArmor.cost(parent)} credits for level one, fixed per family regardless of tier. Three paid armor levels reduce siege damage by 25%, 40% and 55% before earned resistance. Citadel starts with 35% native siege protection, combined multiplicatively with paid armor. It survives upgrades and wreck recovery.")
            text(it, "Set Auto repair on an individual tower to 30%, 50% or 70% health. At that threshold it buys a normal repair if the credits are available, ahead of planned purchases. Repairs take 4 seconds and do not stop incoming attacks. Global repair mode has its own reserve and budget.")
            text(it, "Wreck recovery costs 35% of paid tier and branch value. It retains upgrades and equipment, rebuilding to 60% health over 8 seconds, followed by 2 seconds of warmup.")
            text(it, "Combat earns veteran experience; surviving and repairing siege damage builds resilience. These earned bonuses are separate from paid tiers, branches and mastery.")
        }
    }

    /**
     * The world lore page: title, intro, one card per principle, route stories with map previews,
     * then the ending text.
     */
    private fun world(c: LinearLayout, onResize: () -> Unit) {
        text(c, WorldLore.worldTitle, true)
        u.add(c, card().apply { text(this, WorldLore.worldIntro) })
        // The symbol cycles modulo 6, so a seventh principle would reuse the first symbol.
        WorldLore.principles.forEachIndexed { index, s -> u.add(c, card().apply { text(this, "${listOf("◇", "♡", "⌂", "✓", "⚙", "↔")[index % 6]} ${s.title}", true); text(this, s.text) }) }
        expandable(c, "Routes of the valley", onResize) {
            for ((mapId, route) in WorldLore.mapStories) {
                val map = Maps.get(mapId)
                u.add(it, card().apply {
                    tag = "route-lore:$mapId"
                    text(this, map.title, true)
                    // Full width and a fixed 160dp height, so every route card has the same size.
                    addView(MapPreview(u.context, map), LinearLayout.LayoutParams(-1, u.dp(160)))
                    text(this, route)
                })
            }
        }
        text(c, WorldLore.ending)
    }

    /**
     * Shared header for both overview pages. Tower mode reuses the tier buttons, while enemy mode
     * offers fixed wave presets.
     */
    private fun referenceLevels(c: LinearLayout, value: Int, enemy: Boolean, onTier: (Int) -> Unit) {
        text(
            c,
            if (enemy) "Standard difficulty · wave $value · ordinary enemies"
            else "Tier $value · starting profile · no branches or earned bonuses",
            true,
        )
        if (!enemy) { tierButtons(c, value, onTier); return }
        u.add(
            c,
            u.row().apply {
                // A wave outside these presets, such as 12 or 30, still renders, but no preset
                // button appears selected.
                listOf(1, 8, 20, 40).forEach { wave ->
                    u.button("$wave") { onTier(wave) }.also {
                        it.tag = "guide-reference:$wave"
                        u.select(it, "$wave", wave == value)
                        u.weighted(this, it)
                    }
                }
            },
        )
    }

    private fun tierButtons(c: LinearLayout, value: Int, onTier: (Int) -> Unit) {
        // chunked(5) splits the tiers into rows of five. For example, ten tiers give two rows of
        // five equal-width buttons.
        for (row in (1..TowerEvolution.MAX_TIER).chunked(5)) u.add(c, u.row().apply {
            row.forEach { tier -> u.button("$tier") { onTier(tier) }.also { it.tag = "guide-tier:$tier"; u.select(it, "$tier", tier == value); u.weighted(this, it) } }
        })
    }

    /**
     * Lists every catalog family and then Mara, each with an open button, its purpose, its price
     * line and its stats at the chosen tier.
     */
    private fun overview(c: LinearLayout, tier: Int, onFamily: (String) -> Unit, onTier: (Int) -> Unit) {
        text(c, "Towers", true)
        referenceLevels(c, tier, false, onTier)
        text(c, "Compare one-hit damage, hull and reach at the same tier. Area, chaining, armor and slowing change real performance; damage per shot alone is not a ranking.")
        for (family in Catalog.towers.keys + "mara") {
            val definition = Catalog.towers[family]
            // Mara's stats come from heroStats with empty growth, so her row stays the same
            // whichever tier is picked.
            val stats = if (family == "mara") Catalog.heroStats(FrozenGrowth()) else Catalog.stats(family, tier)
            u.add(c, card().apply {
                tag = "guide-tower:$family"
                u.add(this, u.row().apply { gravity = android.view.Gravity.CENTER_VERTICAL
                    if (family != "mara") addView(ImageView(u.context).apply { setImageResource(TowerIcons.family(family)); importantForAccessibility = android.view.View.IMPORTANT_FOR_ACCESSIBILITY_NO }, LinearLayout.LayoutParams(u.dp(40), u.dp(40)))
                    addView(u.button(UiPresenter.family(family)) { onFamily(family) }.also { it.tag = "guide-open:$family" }, LinearLayout.LayoutParams(0, -2, 1f))
                })
                text(this, stories.getValue(family).purpose)
                // When Catalog.towers has no entry for the key, as for "mara", the fixed hero text
                // is used instead. Citadel's wave and one-per-run notes are hard-coded in this
                // string.
                text(this, definition?.let { "${it.price} credits to build" + if (family == "citadel") " · wave 12 · one per run · 35% native siege armor" else "" }
                    ?: "400 credits · wave 6 · untrained mobile hero (not tier-scaled)")
                stats(this, stats)
            })
        }
    }

    /**
     * Lists each enemy role with an open button, its stats at the chosen wave under Standard
     * difficulty, and a tactic hint.
     */
    private fun enemies(c: LinearLayout, wave: Int, onFamily: (String) -> Unit, onTier: (Int) -> Unit) {
        text(c, "Enemies", true)
        referenceLevels(c, wave, true, onTier)
        text(c, "Armor subtracts damage from each hit. Speed is the base movement rate before slows, sprints or support effects. Elite and commander variants are stronger than these ordinary reference units.")
        for (role in Catalog.enemyRoles) u.add(c, card().apply {
            tag = "guide-enemy:$role"
            u.add(this, u.button(WorldLore.foes.getValue(role).name) { onFamily("enemy:$role") }.also { it.tag = "guide-open-enemy:$role" })
            enemyStats(this, role, wave)
            text(this, UiPresenter.enemyTactic(role, wave))
        })
    }

    /**
     * The header and the stats/lore toggle are always shown. Lore mode stops after the story,
     * while stats mode adds the ordinary numbers and, for some roles, elite and commander
     * comparisons.
     */
    private fun enemy(c: LinearLayout, role: String, wave: Int, lore: Boolean, onFamily: (String) -> Unit) {
        val foe = WorldLore.foes.getValue(role)
        text(c, foe.name, true)
        u.add(c, u.row().apply {
            u.button("Stats & counters") { onFamily("enemy:$role") }.also { it.tag = "guide-enemy-detail:stats"; it.isSelected = !lore; u.weighted(this, it) }
            u.button("Lore") { onFamily("lore:enemy:$role") }.also { it.tag = "guide-enemy-detail:lore"; it.isSelected = lore; u.weighted(this, it) }
        })
        if (lore) { text(c, foe.story); return }
        text(c, "Standard difficulty · wave $wave · ordinary variant", true)
        enemyStats(c, role, wave)
        text(c, UiPresenter.enemyTactic(role, wave))
        // Only these four roles get an elite comparison.
        if (role in setOf("siege", "runner", "bulwark", "raider")) {
            // Scans a 20-wave window starting at the later of FIRST_ELITE_WAVE and the selected
            // wave, and takes the first wave whose elite role matches. first throws if no wave in
            // that window matches this role.
            val eliteWave = (maxOf(Endgame.FIRST_ELITE_WAVE, wave)..maxOf(Endgame.FIRST_ELITE_WAVE, wave) + 19).first { Endgame.eliteRole(it) == role }
            // The elite version is built from that wave's Standard-difficulty base stats, so the
            // numbers reflect the elite wave rather than the selected one.
            val elite = Endgame.elite(Catalog.enemy(role, eliteWave, Difficulty.STANDARD), role)
            text(c, "Elite variant · wave $eliteWave reference", true)
            enemyNumbers(c, role, elite)
            text(c, "Elite packs start at wave 25, every 5 waves; the role rotates. This comparison uses that wave's base stats.")
        }
        if (role == "siege") {
            // The commander reference uses wave 30 or the selected wave, whichever is later.
            // Viewing wave 8 therefore shows wave-30 numbers.
            val bossWave = maxOf(30, wave)
            text(c, "${WorldLore.commanderName} · wave $bossWave reference", true)
            enemyNumbers(c, role, Endgame.boss(Catalog.enemy(role, bossWave, Difficulty.STANDARD)))
            text(c, "A commander replaces the last siege unit on every tenth wave from wave 30. Special missions can also field commanders.")
        }
    }

    /**
     * Shows the role's base numbers at the given wave and, for five roles, a note on a special
     * behaviour. Other roles get numbers only.
     */
    private fun enemyStats(c: LinearLayout, role: String, wave: Int) {
        val s = Catalog.enemy(role, wave, Difficulty.STANDARD)
        enemyNumbers(c, role, s)
        when (role) {
            "runner" -> text(c, "From wave 8: 50% sprint below half health while not slowed.")
            "raider" -> text(c, "From wave 8: recovers 2% maximum hull per second after 3 seconds without a hit (minimum 1 hull).")
            "mender" -> text(c, "Heals up to 3 allies within 2 tiles by 4% hull (minimum 1), once every 4 seconds. Excludes itself.")
            "bearer" -> text(c, "Other enemies within 2 tiles move 25% faster. Does not stack.")
            "warden" -> text(c, "Grants 8 extra armor to other allies within 2 tiles. Does not stack.")
        }
    }

    private fun enemyNumbers(c: LinearLayout, role: String, s: EnemyStats) {
        // Speed is stored in 1024ths of a tile. For example, 1536 prints as "1.5 tiles/s".
        text(c, "${s.hp} hull · ${s.armor} armor · ${number(s.speed / 1024.0)} tiles/s", true)
        text(c, "${s.reward} credits on defeat · ${s.gateDamage} gate damage")
        // Only structural roles attack defenders, so only they show siege damage, reach and
        // timing. Windup and cooldown are tick counts divided by 30 to give seconds.
        if (EnemyTraits.structural(role)) {
            text(c, "${s.siegeDamage} damage per defender attack")
            text(
                c,
                "${number(EnemyTraits.attackRange(role) / 1024.0)} tiles reach · " +
                    "${number(EnemyTraits.windup(role) / 30.0)}s windup · " +
                    "${number(EnemyTraits.cooldown(role) / 30.0)}s attack cooldown",
            )
        }
    }

    /**
     * The three headline numbers each sit in a weighted cell with a spoken content description.
     * These are followed by optional lines for each mechanic with a non-zero value.
     */
    private fun stats(c: LinearLayout, s: TowerStats) {
        u.add(c, u.row().apply {
            listOf("Damage" to s.damage.toString(), "Hull" to s.maxHp.toString(), "Range" to number(s.range / 1024.0)).forEach { (label, value) ->
                u.weighted(this, u.label("$value\n$label", true).apply { gravity = android.view.Gravity.CENTER; contentDescription = "$label $value" })
            }
        })
        // The interval is in ticks, at 30 per second, so 15 ticks prints as "0.5s".
        text(c, "${number(s.interval / 30.0)}s between shots" + if (s.splash > 0) " · ${number(s.splash / 1024.0)} splash radius" else "")
        // Per-second damage is damage × 30 / interval. For example, 20 damage every 15 ticks gives
        // 40.
        text(c, "${number(s.damage * 30.0 / s.interval)} nominal damage/s per primary target · before armor and effects")
        // Exactly 1024 means one tile, which picks the singular word.
        if (s.minimum > 0) text(c, "${number(s.minimum / 1024.0)} ${if (s.minimum == 1024) "tile" else "tiles"} minimum range")
        if (s.pierce > 0) text(c, "Pierces up to ${s.pierce} aligned enemies · falling damage")
        if (s.arc) text(c, "Chains to ${s.chainCount} enemies · ${number(s.chainRange / 1024.0)} tiles per jump")
        if (s.slow > 0) text(c, "${s.slow}% slow · ${number(s.slowTicks / 30.0)} seconds")
        if (s.ignoreArmor > 0) text(c, "${s.ignoreArmor}% armor bypass")
    }

    /**
     * Mara's untrained stats followed by a collapsible section of fixed rules. None of those rule
     * numbers are read from Catalog.
     */
    private fun hero(c: LinearLayout, onResize: () -> Unit) {
        stats(c, Catalog.heroStats(FrozenGrowth()))
        expandable(c, "Mara's training & recovery", onResize) {
            text(it, "Deploy from wave 6 for 400 credits. Move her with Move, then tap her destination. She attacks automatically within 2 tiles: one shot every 0.8 seconds while still, or 1.6 seconds while moving.")
            text(it, "Buy five training ranks at 10, 20, 30, 40 and 50 cleared waves. Each adds 40% of untrained damage and 30% of untrained health. Training keeps her health percentage and requires a 2-second refit.")
            text(it, "After 5 seconds without taking damage, Mara recovers 1% of maximum health per second if no enemy is within 3 tiles. If defeated, she can redeploy after 180 active seconds for 500 credits.")
            text(it, "Mara profile level 3 unlocks Brace: 50% less damage for 6 seconds, with a 60-second cooldown. Profile levels carry between runs; paid training belongs to the current run.")
        }
    }

    private fun card() = u.card().apply {
        // A rounded panel background with a 1dp border replaces the default card background. The
        // padding below keeps the text clear of the edge.
        background = GradientDrawable().apply { setColor(u.panel); setStroke(u.dp(1), 0xff563518.toInt()); cornerRadius = u.dp(10).toFloat() }
        setPadding(u.dp(10), u.dp(8), u.dp(10), u.dp(8))
    }
    private fun text(c: LinearLayout, value: String, bold: Boolean = false) { u.add(c, u.label(value, bold)) }
    /**
     * Forwards to UiWidgets with this screen's onResize, so opening a section can trigger a
     * relayout.
     */
    private fun expandable(c: LinearLayout, label: String, onResize: () -> Unit, body: (LinearLayout) -> Unit) = u.expandable(c, label, onResize, body)
    /**
     * Formats with Locale.ROOT so the decimal separator is always ".", then trims trailing zeros
     * and a bare point. For example, 1.50 becomes "1.5", 2.00 becomes "2" and 0.333 becomes
     * "0.33".
     */
    private fun number(value: Double) = "%.2f".format(Locale.ROOT, value).trimEnd('0').trimEnd('.')
}
