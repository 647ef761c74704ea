/*
 * Tracks one pending restart through three steps. confirm stores it, acknowledge with the same id
 * and run either marks it accepted or drops it, and takeReady returns its config only when that
 * run is terminal, settled, not saving and error-free. A new confirm replaces any earlier request.
 */
package org.solteren.game

import org.solteren.sim.RunConfig

/** Holds a restart request until it is acknowledged and the run is ready to restart. */
internal class RestartIntent {
    private data class Request(
        val id: Long,
        val run: String,
        val config: RunConfig,
        val accepted: Boolean = false
    )

    private var request: Request? = null

    fun confirm(id: Long, run: String, config: RunConfig) {
        request = Request(id, run, config)
    }

    fun acknowledge(id: Long, run: String, accepted: Boolean) {
        val pending = request ?: return
        if (pending.id != id || pending.run != run) return
        request = if (accepted) pending.copy(accepted = true) else null
    }

    fun cancel() {
        request = null
    }

    fun runChanged(run: String?) {
        if (request?.run != run) cancel()
    }

    fun takeReady(
        run: String,
        terminal: Boolean,
        settled: Boolean,
        saving: Boolean,
        error: String?
    ): RunConfig? {
        val pending = request ?: return null
        if (pending.run != run || !pending.accepted || !terminal || !settled || saving || error != null) {
            return null
        }
        // Clearing the request before returning means each config is handed out only once.
        cancel()
        return pending.config
    }
}
