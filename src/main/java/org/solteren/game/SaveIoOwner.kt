package org.solteren.game

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future

/**
 * Owns a save-I/O worker and session-scoped write admission. Work submitted
 * to the shared executor remains ordered, but work from a superseded session
 * runs its obsolete handler instead of its work.
 */
internal class SaveIoOwner(
    private val executor: ExecutorService = Executors.newSingleThreadExecutor(),
) {
    /** Compared by identity only; each [open] call gets a distinct token. */
    internal class Session

    companion object {
        /**
         * Shared instance, so every caller's save work is serialized on one worker thread.
         */
        val application = SaveIoOwner()
    }

    /** Session whose load was most recently started on the executor. */
    private var active: Session? = null

    /** Creates a new session that becomes active when its load starts on the executor. */
    fun open(load: () -> Unit): Pair<Session, Future<*>> {
        val session = Session()
        return session to executor.submit {
            // Assigned on the executor thread, so later queued work sees the session whose load
            // ran most recently; opening a new session obsoletes only work queued after its load.
            active = session
            load()
        }
    }

    /** Run only if the session is still active when this queued work starts. */
    fun submit(session: Session, obsolete: () -> Unit = {}, work: () -> Unit): Future<*> =
        executor.submit {
            // Identity check: work queued before a newer open's load still runs its work, since
            // that load has not started yet.
            if (active === session) work() else obsolete()
        }
}
