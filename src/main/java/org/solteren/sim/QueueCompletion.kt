package org.solteren.sim

/** One queued purchase that was paid; [automatic] marks a purchase automation made. */
data class QueueCompletion(val item: QueueItem, val automatic: Boolean, val cell: Cell?, val family: String?, val cost: Long)
