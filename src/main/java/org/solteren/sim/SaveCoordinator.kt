/*
 * Keeps an in-memory save aggregate in step with storage. load restores the current snapshot,
 * falling back to the previous one, then replays terminal receipts into the profile. checkpoint
 * and settle require a finished load, and each change writes a snapshot with the revision
 * incremented. A finished run is appended as a receipt before the profile is persisted, so the
 * next load can replay it.
 */
package org.solteren.sim

class SaveCoordinator(private val storage: SaveStorage) {
    var aggregate: SaveAggregate = SaveAggregate()
        private set
    var loaded: Boolean = false
        private set

    fun load(): SaveAggregate {
        // The previous snapshot is only read when the current one is missing or unreadable.
        val fallback = lazy { storage.readPrevious() }
        aggregate = try {
            storage.readCurrent()?.let(SnapshotCodec::decode) ?: fallback.value?.let(SnapshotCodec::decode) ?: SaveAggregate()
        } catch (error: UnsupportedSaveException) {
            throw error
        } catch (error: Exception) {
            // With no previous snapshot, loading fails instead of starting from defaults.
            fallback.value?.let(SnapshotCodec::decode) ?: throw IllegalStateException("Local progress could not be read; file preserved", error)
        }
        val logs = storage.readTerminalRecords().map(SnapshotCodec::decodeTerminal)
        val known = mutableMapOf<String, TerminalRecord>()
        for (record in logs) {
            val prior = known.putIfAbsent(record.runId, record)
            // Receipts for the same run must carry equal results, or loading aborts.
            require(prior == null || prior.result == record.result) { "Conflicting terminal receipts" }
            // Applies receipts whose run is not yet settled, such as one appended by a settle that
            // stopped before persisting.
            if (record.runId !in aggregate.profile.settledRunIds) aggregate = aggregate.copy(profile = ProgressionSystem.reduce(aggregate.profile, record.result))
            if (aggregate.activeRun?.runId == record.runId) aggregate = aggregate.copy(activeRun = null)
        }
        // loaded is set before settle because settle checks it; a terminal active run without a
        // receipt is settled here.
        aggregate.activeRun?.takeIf { it.terminal }?.let { loaded = true; return settle(it) }
        // Rewrites the snapshot whenever any receipt was read, even if nothing changed.
        if (logs.isNotEmpty()) persist(aggregate.copy(revision = aggregate.revision + 1))
        loaded = true
        return aggregate
    }

    /**
     * A null world clears the active run.
     */
    fun checkpoint(world: WorldState?, settings: GameSettings = aggregate.settings): SaveAggregate {
        check(loaded)
        if (world?.terminal == true) return settle(world, settings)
        require(world == null || world.runId !in aggregate.profile.settledRunIds)
        val active = aggregate.activeRun
        // A stale revision of the active run never overwrites a newer one.
        val safeWorld = if (world != null && active?.runId == world.runId && world.revision < active.revision) active else world
        // Nothing is written and the revision stays put when neither the run nor the settings
        // differ.
        if (safeWorld == active && settings == aggregate.settings) return aggregate
        persist(aggregate.copy(revision = aggregate.revision + 1, activeRun = safeWorld, settings = settings))
        return aggregate
    }

    fun settle(world: WorldState, settings: GameSettings = aggregate.settings): SaveAggregate {
        check(loaded)
        require(world.terminal)
        val result = checkNotNull(world.result) { "Missing terminal result" }
        // An already settled run only clears a leftover active copy or saves new settings, leaving
        // the profile untouched.
        if (result.runId in aggregate.profile.settledRunIds) {
            val cleared = if (aggregate.activeRun?.runId == result.runId) null else aggregate.activeRun
            if (cleared != aggregate.activeRun || settings != aggregate.settings) persist(aggregate.copy(revision = aggregate.revision + 1, activeRun = cleared, settings = settings))
            return aggregate
        }
        val existing = storage.readTerminalRecords().map(SnapshotCodec::decodeTerminal).firstOrNull { it.runId == result.runId }
        // The receipt carries the revision the following persist writes; an existing receipt must
        // match the result.
        if (existing == null) storage.appendTerminal(SnapshotCodec.encodeTerminal(TerminalRecord(result.runId, result, aggregate.revision + 1)))
        else require(existing.result == result)
        persist(
            aggregate.copy(
                revision = aggregate.revision + 1,
                profile = ProgressionSystem.reduce(aggregate.profile, result),
                activeRun = null,
                settings = settings,
            ),
        )
        return aggregate
    }

    private fun persist(next: SaveAggregate) {
        // The write comes first, so a failing write leaves the in-memory aggregate unchanged.
        storage.writeAtomic(SnapshotCodec.encode(next))
        aggregate = next
    }
}
