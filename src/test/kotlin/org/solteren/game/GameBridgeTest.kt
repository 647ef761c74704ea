/*
 * Tests GameBridge directly, with save work run inline on the calling thread. bridge() wraps a
 * SaveStorage and processes once. act() stamps an action with the current run id and processes it.
 * play() alternates process and tick until a condition holds. This lets a test place towers, fight
 * waves and then inspect both the live world and the bytes that were stored.
 */
package org.solteren.game

import java.util.concurrent.AbstractExecutorService
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.solteren.sim.Action
import org.solteren.sim.Cell
import org.solteren.sim.MemoryStorage
import org.solteren.sim.Mode
import org.solteren.sim.Phase
import org.solteren.sim.RunConfig
import org.solteren.sim.SaveStorage
import org.solteren.sim.SnapshotCodec
import org.solteren.sim.WorldState

/** Runs save work at once on the calling thread. */
internal object Inline : AbstractExecutorService() {
    /**
     * Running each command at once means save work has finished before process() returns, so
     * storage can be checked right away.
     */
    override fun execute(command: Runnable) = command.run()
    override fun shutdown() {}
    override fun shutdownNow(): List<Runnable> = emptyList()
    override fun isShutdown() = false
    override fun isTerminated() = false
    /**
     * The executor never queues work, so waiting for termination can report success straight away.
     */
    override fun awaitTermination(timeout: Long, unit: TimeUnit) = true
}

internal fun bridge(storage: SaveStorage) = GameBridge(storage, SaveIoOwner(Inline)).also { it.process() }

/**
 * world()!! requires a run to exist already, and its id is sent as the expected run.
 */
internal fun GameBridge.act(action: Action) { submit(action, expectedRunId = world()!!.runId); process() }

/** Ticks until [done] holds, at most [limit] ticks. */
internal fun GameBridge.play(limit: Int = 20_000, done: (WorldState) -> Boolean) {
    // The condition is checked before each step, so a condition that is already true costs no
    // tick. After limit ticks, play returns without failing.
    repeat(limit) { if (done(world()!!)) return; process(); tick() }
}

class GameBridgeTest {
    @Test
    fun aRunPlacesATowerClearsWaveOneAndSaves() {
        val storage = MemoryStorage()
        val game = bridge(storage)
        game.request(UiRequest.Start(RunConfig("pine", Mode.MISSION, seed = 7)))
        // The start request takes effect only once process() runs.
        game.process()
        listOf(Cell(2, 3), Cell(7, 5), Cell(4, 10)).forEach { game.act(Action.Place("watch", it)) }
        // Three watch towers at 80 each, bought from 300, leave 60 credits.
        assertEquals(300L - 3 * 80, game.world()!!.credits)
        game.act(Action.LaunchWave(1, true))
        game.play { it.completedWaves >= 1 }
        val w = game.world()!!
        assertTrue(w.combat.kills > 0 && w.towers.sumOf { it.kills } == w.combat.kills)
        // Anything above the 60 left after building shows that the wave paid out.
        assertTrue(w.credits > 60)
        // One more process lets the bridge write the state that is read back from storage below.
        game.process()
        val saved = SnapshotCodec.decode(storage.current!!).activeRun!!
        assertEquals(w.runId, saved.runId)
        assertEquals(3, saved.towers.size)
    }

    @Test
    fun aLostRunSettlesIntoTheProfileOnce() {
        val storage = MemoryStorage()
        val game = bridge(storage)
        game.request(UiRequest.Start(RunConfig("pine", Mode.MISSION, seed = 3)))
        game.process()
        (1..4).forEach { game.act(Action.LaunchWave(it, true)) }
        game.play { it.terminal }
        val run = game.world()!!
        assertEquals(Phase.DEFEAT, run.phase)
        game.process(); game.process()
        // A second bridge over the same storage reads the settled profile back, as a reload would.
        val reloaded = bridge(storage).apply { publish() }
        val profile = reloaded.latest.get().profile
        assertEquals(listOf(run.runId), profile.settledRunIds)
        assertEquals(run.result!!.commanderXp, profile.commanderXp)
        // One terminal record in storage shows that the repeated process calls did not write a
        // duplicate.
        assertEquals(1, storage.records.size)
    }
}
