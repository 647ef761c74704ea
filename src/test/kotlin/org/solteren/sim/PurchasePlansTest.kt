/*
 * Checks PurchasePlans on queued rows. projectedWorld applies rows ahead of purchase. remove drops
 * a row along with the rows that depend on it, and rebases later rows.
 */
package org.solteren.sim

import org.junit.Assert.assertEquals
import org.junit.Test

class PurchasePlansTest {
    @Test
    fun projectionPlacesAQueuedTowerUnderItsRowIdAndAppliesItsQueuedUpgrade() {
        val w = world(queue = listOf(
            QueueItem(7, Action.Place("watch", FREE)),
            QueueItem(8, Action.Upgrade(7, 1, "watch", null)),
        ))
        val tower = PurchasePlans.projectedWorld(w).towers.single()
        assertEquals(7L, tower.id)
        assertEquals(FREE, tower.cell)
        assertEquals(2, tower.tier)
        // The projected tower takes the tier 2 max hp, not the tier 1 value.
        assertEquals(Catalog.stats("watch", 2).maxHp, tower.maxHp)
        // Removing the placement drops the rows for the tower it would have built.
        assertEquals(emptyList<QueueItem>(), PurchasePlans.remove(w, 7))
    }

    @Test
    fun removingASkillRowRebasesTheLaterRowThatExpectedItsProjection() {
        // No tower XP, so both rows only wait and still count in the projection.
        val tower = watch(1, tier = 4).copy(skills = listOf("watch_calibration"))
        val w = world(towers = listOf(tower), queue = listOf(
            QueueItem(2, Action.LearnSkill(1, "structure_mount", "watch", listOf("watch_calibration"))),
            QueueItem(3, Action.LearnSkill(1, "watch_hardpoint", "watch",
                listOf("structure_mount", "watch_calibration"))),
        ))
        // Removing row 2 drops structure_mount from row 3's expected skills. Row 3 keeps the one
        // skill the tower actually has.
        assertEquals(
            listOf(QueueItem(3, Action.LearnSkill(1, "watch_hardpoint", "watch", listOf("watch_calibration")))),
            PurchasePlans.remove(w, 2),
        )
    }
}
