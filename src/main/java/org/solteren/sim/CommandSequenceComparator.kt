/*
 * Orders command envelopes by ascending sequence number, so lower sequences sort first.
 */
package org.solteren.sim

internal class CommandSequenceComparator : Comparator<CommandEnvelope> {
    override fun compare(a: CommandEnvelope, b: CommandEnvelope): Int = a.sequence.compareTo(b.sequence)
}
