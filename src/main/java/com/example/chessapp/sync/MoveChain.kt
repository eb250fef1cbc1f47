package com.example.chessapp.sync

/**
 * Linear game history reconstruction from unordered, partial move events.
 *
 * Each move stores its parent's id, so a game's history is a singly-linked
 * list hanging off the root event (the one with [GameMoveEvent.previousMoveId]
 * == null). Under partial sync we may hold an arbitrary subset of the events:
 * out-of-order arrivals, duplicates, and even several conflicting
 * winners for the same slot. This object imposes an order:
 *
 *  1. Build a child index keyed by previousMoveId.
 *  2. Start from the root with the lowest move number; at every fork pick the
 *     child with the earliest timestamp.
 *  3. Duplicates and cycles stop the walk by moveId (visited set).
 *  4. Orphans (parent not yet received) are not reached by the walk; their
 *     presence is reported via [Ordered.hasGap].
 */
object MoveChain {

    data class Ordered(
        /** Replay order, root first. */
        val moves: List<GameMoveEvent>,
        /** True when some events could not be linked into this chain. */
        val hasGap: Boolean
    )

    fun order(events: Collection<GameMoveEvent>): Ordered {
        /**
         * An empty input is complete, not gapped, so it returns hasGap false; a non-empty input
         * with no root returns an empty chain flagged as a gap.
         */
        if (events.isEmpty()) return Ordered(emptyList(), false)

        // Child index. Multiple events may claim the same parent (conflict).
        val childrenOf = LinkedHashMap<String?, MutableList<GameMoveEvent>>()
        for (e in events) {
            // Roots land under the null key, so the root lookup below uses the same index.
            childrenOf.getOrPut(e.previousMoveId) { mutableListOf() }.add(e)
        }

        val knownMoveIds = events.map { it.moveId }.toSet()

        /**
         * With several roots, the lowest moveNumber wins; the other roots are left out of the
         * chain, which makes hasGap true.
         */
        val root = childrenOf[null]?.minByOrNull { it.moveNumber }
            ?: return Ordered(emptyList(), true)

        val chain = ArrayList<GameMoveEvent>(events.size)
        val visited = HashSet<String>()
        var current: GameMoveEvent? = root
        /**
         * visited.add returns false on a repeated moveId, so a cycle or a duplicate id ends the
         * walk rather than looping.
         */
        while (current != null && visited.add(current.moveId)) {
            chain.add(current)
            // At a fork the earliest timestamp wins, and the losing branch is dropped, so
            // conflicts also show up as hasGap.
            current = childrenOf[current.moveId]
                ?.minByOrNull { it.timestamp }
        }

        // Gaps = events that claim a parent we never see (incomplete history).
        val orphaned = events.any {
            it.previousMoveId != null && it.previousMoveId !in knownMoveIds
        }
        /**
         * This also counts events with a known parent that hang off an abandoned branch or a
         * second root, not only true orphans.
         */
        val hasGap = orphaned || chain.size != events.size
        return Ordered(chain, hasGap)
    }

    /** The id of the last move in the ordered chain, or null if there is none. */
    fun lastMoveId(events: Collection<GameMoveEvent>): String? =
        order(events).moves.lastOrNull()?.moveId
}
