/*
 * Checks EconomySystem.quote, which prices an action against a world and may refuse it. It covers
 * placement ground and route rules, the citadel's wave gate, upgrade cost by tier with a stale
 * check, repair cost, and salvage refunds.
 */
package org.solteren.sim

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class EconomyQuoteTest {
    private fun quote(action: Action, w: WorldState) = EconomySystem.quote(action, w)

    @Test
    fun placementNeedsFreeBuildableGroundThatKeepsEntriesOpen() {
        val accepted = quote(Action.Place("watch", FREE), world())
        assertNull(accepted.rejection)
        assertEquals(80L, accepted.cost)
        assertEquals("Choose suitable ground away from roads, water and landmarks",
            quote(Action.Place("watch", Cell(1, 1)), world()).rejection)
        assertEquals("Tile already occupied",
            quote(Action.Place("watch", FREE), world(towers = listOf(watch(1)))).rejection)
        // Maze: the entry (1,0) is left with one open side, (2,0). Roads are never buildable, so
        // only a hand-built state with a tower on the road (1,1) can reach this check.
        val cornered = world(RunConfig(maze = true), towers = listOf(watch(1, Cell(0, 0)), watch(2, Cell(1, 1))))
        assertEquals("This would trap an entry route", quote(Action.Place("watch", Cell(2, 0)), cornered).rejection)
    }

    @Test
    fun citadelWaitsWithItsPriceUntilGlobalWaveTwelve() {
        val place = Action.Place("citadel", FREE)
        val early = quote(place, world(lastLaunchedWave = 11))
        // Before wave 12, the quote is marked as waiting, yet it still gives the price.
        assertTrue(early.waiting)
        assertEquals(900L, early.cost)
        val ready = quote(place, world(lastLaunchedWave = 12))
        assertNull(ready.rejection)
        assertEquals(900L, ready.cost)
    }

    @Test
    fun upgradeIsPricedByCurrentTierAndRefusedWhenTheTowerChanged() {
        val w = world(towers = listOf(watch(1, tier = 3)))
        // The expected tier 3 matches the tower, so the quote goes ahead.
        val upgrade = quote(Action.Upgrade(1, 3, "watch", null), w)
        assertNull(upgrade.rejection)
        assertEquals(176L, upgrade.cost) // upgradePercent[2] = 220% of 80
        // An expected tier of 2 no longer matches the tower's tier of 3, so the plan is marked
        // stale.
        val stale = quote(Action.Upgrade(1, 2, "watch", null), w)
        assertEquals("Tower changed; edit this plan", stale.rejection)
        assertTrue(stale.stale)
    }

    @Test
    fun repairChargesMissingHpRoundedUpWithAFloorOfFive() {
        fun repair(hp: Int) = quote(Action.Repair(1), world(towers = listOf(watch(1, hp = hp))))
        assertEquals(14L, repair(60).cost) // 25% of 80 * 120/180 = 13.3
        // One missing hp works out to well under one credit, so the floor of five applies.
        assertEquals(5L, repair(179).cost)
        // A full-health tower cannot be repaired.
        assertEquals("Healthy or already repairing", repair(180).rejection)
    }

    @Test
    fun salvageRefundsFortyPercentOfTheLowerOfBasisAndAssetScaledByHp() {
        fun salvage(t: TowerState) = quote(Action.Salvage(1), world(towers = listOf(t)))
        assertEquals(16L, salvage(watch(1, hp = 90, basis = 200)).refund) // asset 80 caps the basis
        // 40% of the basis of 50, scaled by half hp, gives 10.
        assertEquals(10L, salvage(watch(1, hp = 90, basis = 50)).refund)
        val wreck = salvage(watch(1, hp = 0))
        // A wreck at 0 hp returns nothing.
        assertEquals(0L, wreck.refund)
        assertEquals("Clear wreck; retained upgrades will be lost", wreck.description)
    }
}
