package org.solteren.sim

/**
 * Orders pause reasons by enum declaration order, earliest declared first.
 */
internal class PauseReasonOrdinalComparator : Comparator<PauseReason> {
    override fun compare(a: PauseReason, b: PauseReason): Int = a.ordinal.compareTo(b.ordinal)
}
