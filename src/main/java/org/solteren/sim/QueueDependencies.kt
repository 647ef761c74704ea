package org.solteren.sim

/**
 * The purchase queue as one plan per defender: rows in actual priority order, grouped by the
 * defender they serve, with an edge from each earlier row a row needs (prerequisite) or is kept
 * behind within that defender's plan.
 */
object QueueDependencies {
    data class Edge(val from: Long, val to: Long, val prerequisite: Boolean)

    class Graph(val items: List<QueueItem>, val edges: List<Edge>, private val owners: Map<Long, Long>) {
        /**
         * groupBy keeps first-seen order, so groups follow the priority position of each owner's
         * first row.
         */
        fun groups(): List<List<QueueItem>> = items.groupBy { owners.getValue(it.id) }.values.toList()
        fun group(id: Long): List<QueueItem> = owners[id]?.let { owner -> items.filter { owners[it.id] == owner } }.orEmpty()
        /**
         * Only prerequisite edges count as parents; ordering edges are left out.
         */
        fun parents(id: Long): List<Long> = edges.filter { it.to == id && it.prerequisite }.map { it.from }
    }

    /** A queued Place is owned by its own row, whose id the tower takes. */
    fun owner(item: QueueItem): Long = queueOwner(item.action) ?: item.id

    fun graph(w: WorldState): Graph {
        val items = PurchasePlans.maintenanceOrder(w.queue)
        val owners = items.associate { it.id to owner(it) }
        val edges = mutableListOf<Edge>()
        items.forEachIndexed { index, item ->
            val before = items.take(index)
            // Stale rows never anchor edges, though they still count in the projection.
            val earlier = before.filter { owners[it.id] == owners[item.id] && it.status != "STALE" }
            // A stale row, or one with no live earlier row of its owner, gets no edges.
            if (earlier.isEmpty() || item.status == "STALE") return@forEachIndexed
            val projected = PurchasePlans.projectedWorld(w, before)
            // A row unbuyable even after every earlier row has no prerequisites; otherwise an
            // earlier row is required when removing it alone makes the row unbuyable.
            val required = if (!buyable(EconomySystem.quote(item.action, projected))) emptyList()
            else earlier.filter { row -> !buyable(EconomySystem.quote(item.action, PurchasePlans.projectedWorld(w, before - row))) }
            required.forEach { edges += Edge(it.id, item.id, true) }
            // Keeps the plan sequential behind the last live row unless that row is already a
            // prerequisite.
            if (earlier.last() !in required) edges += Edge(earlier.last().id, item.id, false)
        }
        return Graph(items, edges, owners)
    }

    /**
     * A rejection that is only waiting still counts as buyable.
     */
    private fun buyable(q: Quote) = !q.stale && (q.rejection == null || q.waiting)
}
