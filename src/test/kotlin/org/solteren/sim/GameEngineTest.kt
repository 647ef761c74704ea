/*
 * Steps GameEngine on small hand-built worlds. The tests check target choice, fire timing, armor,
 * queued purchases, automatic wave launches, and refused commands. active() builds an ACTIVE world
 * whose wave 1 is already launched with no spawns and whose wave 2 is planned, then adds the given
 * enemies and towers. enemy() places a role at a cell, heading to the next cell on the pine route,
 * with 500 hp and no armor so that damage reads plainly. The purchase tests call
 * processQueuedPurchases, and the launch tests step once and read lastLaunchedWave.
 */
package org.solteren.sim

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

class GameEngineTest {
    /**
     * Enemies put on this cell share one position on the route.
     */
    private val road = Cell(8, 6)

    private fun active(vararg enemies: EnemyState, towers: List<TowerState>, queue: List<QueueItem> = emptyList()) =
        world(towers = towers, queue = queue).copy(phase = Phase.ACTIVE, enemies = enemies.toList(),
            waves = listOf(WaveRuntime(WavePlan(1, 0, emptyList(), ""), 0, destroyed = 0)), lastLaunchedWave = 1,
            nextPlan = DefenseWaves.plan(RunConfig(), 2, Maps.pine))

    private fun enemy(id: Long, role: String, cell: Cell, hp: Int = 500) =
        EnemyState(id, role, 1, cell, Maps.pine.let { RoutePlanner.field(it, emptySet(), false).next(cell) }, hp = hp,
            stats = Catalog.enemy(role, 1, Difficulty.STANDARD).copy(hp = 500, armor = 0))

    @Test
    fun towersShootTheirPriorityGroupBeforeTheEnemyNearestTheExit() {
        val tower = watch(1, Cell(7, 5))
        val runner = enemy(2, "runner", Cell(8, 7))
        val siege = enemy(3, "siege", Cell(8, 5))
        val first = GameEngine.restore(active(runner, siege, towers = listOf(tower))).apply { step() }.world
        // With no priority set, the tower hits the runner at (8,7), not the siege at (8,5).
        assertTrue(first.enemies.first { it.id == 2L }.hp < 500)
        val prioritized = tower.copy(targetPriorities = listOf(TargetPriority.SIEGE))
        val second = GameEngine.restore(active(runner, siege, towers = listOf(prioritized))).apply { step() }.world
        assertTrue(second.enemies.first { it.id == 3L }.hp < 500)
        // The SIEGE priority moves the shot to the siege, and the runner keeps its full 500 hp.
        assertEquals(500, second.enemies.first { it.id == 2L }.hp)
    }

    @Test
    fun aTowerShootsExactlyItsIntervalApart() {
        val tower = watch(1, Cell(7, 5))
        // Speed 0 and 100,000 hp keep the target still and alive for every shot.
        val target = enemy(2, "runner", road).let { it.copy(hp = 100_000, stats = it.stats.copy(hp = 100_000, speed = 0)) }
        val engine = GameEngine.restore(active(target, towers = listOf(tower)))
        val interval = Catalog.stats(tower, engine.world.growth).interval.toLong()
        // Each tick in which the target's hp dropped is collected as a shot tick.
        val shots = (1..3 * interval).filter { val before = engine.world.enemies.single().hp; engine.step(); engine.world.enemies.single().hp < before }
        // The first shot lands on tick 1 and then every interval after it. An interval of 20 gives
        // ticks 1, 21 and 41.
        assertEquals(listOf(1L, 1 + interval, 1 + 2 * interval), shots)
    }

    @Test
    fun armorCutsSiegeDamageToTowers() {
        fun hit(armor: Int): Int {
            val tower = watch(1, Cell(7, 5)).copy(armorLevel = armor, downtime = 99)
            // A windup of 1 aimed at tower 1 makes the siege strike on the first step.
            val striking = enemy(2, "siege", road).copy(windup = 1, targetId = 1)
            val after = GameEngine.restore(active(striking, towers = listOf(tower))).apply { step() }.world
            // The damage taken is the full 180 hp minus what remains.
            return 180 - after.towers.single().hp
        }
        val raw = Catalog.enemy("siege", 1, Difficulty.STANDARD).siegeDamage
        assertEquals(raw, hit(0))
        // Armor level 2 lets 60% through, so a raw 50 becomes 30.
        assertEquals(raw * 60 / 100, hit(2))
    }

    @Test
    fun queueBuysReadyRowsInOrderAndMarksStaleOnes() {
        val rows = listOf(
            QueueItem(101, Action.Upgrade(9, 1, "watch", null)),
            QueueItem(102, Action.Upgrade(1, 1, "watch", null)),
            QueueItem(103, Action.Place("watch", Cell(2, 3))),
        )
        val engine = GameEngine.restore(world(towers = listOf(watch(1)), queue = rows).copy(credits = 100))
        engine.processQueuedPurchases()
        val w = engine.world
        assertEquals(2, w.towers.first { it.id == 1L }.tier)
        assertEquals(listOf(101L, 103L), w.queue.map { it.id })
        assertEquals("STALE", w.queue.first().status)
        assertEquals("WAITING", w.queue.last().status)
        // Only the bought row is reported as completed, and the stale and waiting rows stay
        // queued.
        assertEquals(listOf(102L), engine.takeQueueCompletions().map { it.item.id })
    }

    @Test
    fun aRowThatBuildsOnAnEarlierRowWaitsForItAndIsBoughtInTurn() {
        // The second row expects tier 2, which only the first row's upgrade produces.
        val rows = listOf(QueueItem(101, Action.Upgrade(1, 1, "watch", null)), QueueItem(102, Action.Upgrade(1, 2, "watch", null)))
        var w = world(towers = listOf(watch(1)), queue = rows)
        fun process(credits: Long) { w = GameEngine.restore(w.copy(credits = credits)).apply { processQueuedPurchases() }.world }
        process(50)
        // At 50 credits, neither row is bought, and both wait.
        assertEquals(listOf("WAITING", "WAITING"), w.queue.map { it.status })
        // Giving exactly the first row's price buys that row alone.
        process(PurchasePlans.quote(rows[0], w).cost)
        assertEquals(2, w.towers.single().tier)
        assertEquals("WAITING", w.queue.single().status)
        // The second row is then priced against the upgraded tower and bought in turn.
        process(PurchasePlans.quote(rows[1], w).cost)
        assertEquals(3, w.towers.single().tier)
        assertTrue(w.queue.isEmpty())
    }

    /** Wave [next] is due: the previous one has spawned and was launched [sinceLaunch] ticks ago, next tick. */
    private fun due(next: Int, automation: AutomationOptions, sinceLaunch: Long): WorldState {
        val plan = DefenseWaves.plan(RunConfig(), next - 1, Maps.pine)
        // Setting the tick to sinceLaunch - 1 makes the next step happen sinceLaunch ticks in. The
        // cursor at the end of the spawns means the previous wave has spawned fully.
        return world(lastLaunchedWave = next - 1).copy(phase = Phase.ACTIVE, tick = sinceLaunch - 1, automation = automation,
            waves = listOf(WaveRuntime(plan, 0, cursor = plan.spawns.size, destroyed = 0)))
    }

    /**
     * Steps once and returns the wave launched by then.
     */
    private fun launched(w: WorldState) = GameEngine.restore(w).apply { step() }.world.lastLaunchedWave

    @Test
    fun aShareTimingCallsEarlyByShareNotByCount() {
        val byCount = AutomationOptions(earlyEnabled = true, earlyThreshold = 10)
        // Without a share threshold, the count threshold of 10 calls wave 2 early after 400 ticks.
        assertEquals(2, launched(due(2, byCount, 400)))
        // With a share of 100% and nothing destroyed, the early call waits, so the last launch
        // stays at wave 1.
        assertEquals(1, launched(due(2, byCount.copy(earlyDestroyedPercent = 100), 400)))
    }

    @Test
    fun theScheduledWaveComesUnderSlowDangerButAHeldBigWaveWaits() {
        val slow = AutomationOptions(dangerEnabled = true, dangerResponse = DangerResponse.SLOW)
        // A low gate hp and the gate danger key put the run in danger under the slow response.
        val endangered = due(2, slow, BalanceV1.SCHEDULE_TICKS.toLong()).copy(gateHp = 5, dangerKeys = listOf("gate"))
        assertEquals(2, launched(endangered))
        // Holding big waves keeps wave 4 back at its scheduled tick, while the default settings
        // launch it.
        assertEquals(3, launched(due(4, AutomationOptions(holdBigWaves = true), BalanceV1.SCHEDULE_TICKS.toLong())))
        assertEquals(4, launched(due(4, AutomationOptions(), BalanceV1.SCHEDULE_TICKS.toLong())))
    }

    @Test
    fun aRefusedCommandLeavesTheWorldUnchanged() {
        val engine = GameEngine.restore(world())
        val before = engine.world
        // Cell (1,0) is not a valid placement, so the command is refused.
        val result = engine.pump(listOf(CommandEnvelope("c1", before.runId, 1, Action.Place("watch", Cell(1, 0))))).single()
        assertFalse(result.accepted)
        // assertSame requires that a refusal keeps the very same world object.
        assertSame(before, engine.world)
        // A command sent for another run id is refused in the same way.
        val stale = engine.pump(listOf(CommandEnvelope("c2", "other-run", 1, Action.SetSpeed(4)))).single()
        assertFalse(stale.accepted)
        assertSame(before, engine.world)
    }
}
