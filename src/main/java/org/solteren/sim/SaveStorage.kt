/*
 * Abstracts byte storage: current and previous snapshots, atomic writes, appended terminal
 * records.
 */
package org.solteren.sim

interface SaveStorage {
    fun readCurrent(): ByteArray?
    fun readPrevious(): ByteArray?
    fun writeAtomic(bytes: ByteArray)
    fun appendTerminal(record: ByteArray)
    fun readTerminalRecords(): List<ByteArray>
}
