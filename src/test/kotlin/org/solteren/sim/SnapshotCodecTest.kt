/*
 * Checks that SnapshotCodec round-trips a save with an active run, detects a payload edited after
 * encoding by its checksum, and refuses a correctly resealed payload whose schemaVersion differs.
 * The two helpers unwrap and rewrap the UTF-8 JSON envelope so tests can change the stored
 * payload.
 */
package org.solteren.sim

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class SnapshotCodecTest {
    private val save = SaveAggregate(
        revision = 3,
        profile = ProfileState(commanderXp = 40, settledRunIds = listOf("old")),
        activeRun = world(towers = listOf(watch(1)), queue = listOf(QueueItem(2, Action.Upgrade(1, 1, "watch", null)))),
    )

    private fun envelope(bytes: ByteArray) =
        SnapshotCodec.json.decodeFromString(SaveEnvelope.serializer(), bytes.toString(Charsets.UTF_8))

    private fun bytes(envelope: SaveEnvelope) =
        SnapshotCodec.json.encodeToString(SaveEnvelope.serializer(), envelope).toByteArray(Charsets.UTF_8)

    @Test
    fun roundTripRestoresASaveWithAnActiveRun() {
        assertEquals(save, SnapshotCodec.decode(SnapshotCodec.encode(save)))
    }

    @Test
    fun tamperedPayloadFailsTheChecksum() {
        val stored = envelope(SnapshotCodec.encode(save))
        // The edit leaves the stored checksum unchanged, so it no longer matches the altered
        // payload.
        val forged = stored.copy(payload = stored.payload.replace("\"commanderXp\":40", "\"commanderXp\":4000"))
        val error = assertThrows(IllegalArgumentException::class.java) { SnapshotCodec.decode(bytes(forged)) }
        assertEquals("Save checksum mismatch", error.message)
    }

    @Test
    fun unsupportedSchemaVersionIsRefused() {
        val payload = envelope(SnapshotCodec.encode(save)).payload
            .replace("\"schemaVersion\":1", "\"schemaVersion\":2")
        // The digest is recomputed over the edited payload so the checksum passes, and the refusal
        // must come from the schema version rather than the checksum.
        val resealed = SaveEnvelope(SnapshotCodec.digest(payload.toByteArray(Charsets.UTF_8)), payload)
        assertThrows(UnsupportedSaveException::class.java) { SnapshotCodec.decode(bytes(resealed)) }
    }
}
