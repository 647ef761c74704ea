/*
 * Keeps game snapshots and a journal of terminal records under filesDir/progress. Snapshots are
 * validated and written through AtomicFile, and a decodable current snapshot is rotated into
 * previous before it is replaced. Terminal records are validated, then appended as frames after
 * any torn tail is trimmed, and are read back frame by frame.
 */
package org.solteren.game

import android.content.Context
import android.util.AtomicFile
import java.io.File
import java.io.FileOutputStream
import java.io.RandomAccessFile
import org.solteren.sim.JournalFrames
import org.solteren.sim.SaveStorage
import org.solteren.sim.SnapshotCodec

@Suppress("DEPRECATION")
class AndroidSaveStorage(context: Context) : SaveStorage {
    private val directory = File(context.filesDir, "progress").apply { mkdirs() }
    private val current = AtomicFile(File(directory, "aggregate.json"))
    private val previous = AtomicFile(File(directory, "previous.json"))
    private val journal = File(directory, "terminal.journal")

    // Snapshots are capped at 8 MiB.
    private fun read(file: AtomicFile): ByteArray? =
        if (!file.baseFile.exists() && !File(file.baseFile.path + ".bak").exists()) null else file.openRead().use {
            // available() is only an early rejection; the length is checked again after reading,
            // because available() need not report the full size.
            require(it.available() <= SnapshotCodec.MAX_BYTES)
            it.readBytes().also { bytes -> require(bytes.size <= SnapshotCodec.MAX_BYTES) }
        }

    override fun readCurrent(): ByteArray? = read(current)
    override fun readPrevious(): ByteArray? = read(previous)
    private fun atomic(file: AtomicFile, bytes: ByteArray) {
        val stream = file.startWrite()
        try {
            stream.write(bytes)
            // Syncing before finishWrite puts the bytes on disk before the base file is replaced.
            // On any failure, failWrite drops the partial write and the error is rethrown.
            stream.fd.sync()
            file.finishWrite(stream)
        } catch (e: Exception) {
            file.failWrite(stream)
            throw e
        }
    }

    override fun writeAtomic(bytes: ByteArray) {
        // Decoding throws on a bad snapshot, so invalid input is rejected before anything is
        // written.
        SnapshotCodec.decode(bytes)
        val old = readCurrent()
        if (old != null) {
            try {
                SnapshotCodec.decode(old)
            } catch (_: Exception) {
                // A corrupt current snapshot is overwritten without rotation, so previous keeps
                // its last decodable snapshot.
                atomic(current, bytes)
                return
            }
            atomic(previous, old)
        }
        atomic(current, bytes)
    }

    override fun appendTerminal(record: ByteArray) {
        SnapshotCodec.decodeTerminal(record)
        if (journal.exists()) {
            val bytes = journal.readBytes()
            // Cut off any partial frame left after the last complete one.
            val valid = JournalFrames.read(bytes).sumOf { 36L + it.size }
            if (valid < bytes.size) RandomAccessFile(journal, "rw").use {
                it.setLength(valid); it.fd.sync()
            }
        }
        FileOutputStream(journal, true).use {
            it.write(JournalFrames.frame(record)); it.fd.sync()
        }
    }

    override fun readTerminalRecords(): List<ByteArray> =
        if (journal.exists()) JournalFrames.read(journal.readBytes()) else emptyList()
}
