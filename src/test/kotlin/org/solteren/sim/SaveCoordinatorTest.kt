/*
 * Tests SaveCoordinator's load recovery and terminal settlement, as well as JournalFrames' refusal
 * of empty frames.
 */
package org.solteren.sim

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class SaveCoordinatorTest {
    @Test
    fun corruptCurrentFileFallsBackToThePreviousOne() {
        val previous = SaveAggregate(revision = 4, profile = ProfileState(commanderXp = 40))
        // The current slot holds unreadable bytes, and the previous slot holds a valid save.
        val storage = MemoryStorage("{broken".toByteArray(), SnapshotCodec.encode(previous))
        assertEquals(previous, SaveCoordinator(storage).load())
    }

    @Test
    fun terminalRecordIsSettledOnceDespiteDuplicatesAndReloads() {
        val record = SnapshotCodec.encodeTerminal(TerminalRecord("run-9", defeat("run-9", xp = 100), 1))
        val storage = MemoryStorage(SnapshotCodec.encode(SaveAggregate()))
        // A duplicate terminal record and a second load must still add the XP only once.
        storage.records += listOf(record, record)
        val coordinator = SaveCoordinator(storage)
        coordinator.load()
        val profile = coordinator.load().profile
        assertEquals(100L, profile.commanderXp)
        assertEquals(listOf("run-9"), profile.settledRunIds)
    }

    @Test
    fun anEmptyJournalFrameIsRefusedSinceTheReaderCouldNotReadItBack() {
        // Framing zero bytes throws IllegalArgumentException.
        assertThrows(IllegalArgumentException::class.java) { JournalFrames.frame(ByteArray(0)) }
    }
}
