package net.sylerio.zetr.bus.protocol

/**
 * Produce an updated cursor by taking, per producer, the **max** of existing and incoming seq.
 */
public object CursorVectors {

    /**
     * Merge [incoming] into [current]. For every producer in either, take the larger seq. If
     * [current] has no entry for a producer that appears only in [incoming], add it.
     */
    public fun merge(current: CursorVector, incoming: CursorVector): CursorVector {
        // An empty incoming leaves current untouched and returns it without normalizing.
        if (incoming.entries.isEmpty()) return current
        // Incoming may repeat a producer; normalizing keeps its max seq and sorts by producer.
        if (current.entries.isEmpty()) return incoming.normalized()
        val byProducer = current.entries.associate { it.producerId to it.seq }.toMutableMap()
        for (entry in incoming.entries) {
            val existing = byProducer[entry.producerId]
            if (existing == null || entry.seq > existing) {
                byProducer[entry.producerId] = entry.seq
            }
        }
        // Sorting by producer gives a stable order, so equal cursors compare equal. Example:
        // A=5,B=2 merged with A=3,C=1 gives A=5,B=2,C=1.
        return CursorVector(byProducer.entries.sortedBy { it.key }.map { CursorEntry(it.key, it.value) })
    }

    /**
     * Returns true iff [incoming] would advance [current] on at least one dimension (i.e. is not a
     * stale / duplicate / regress commit).
     *
     * Note: seq == current.seq on a single dim is *not* an advance (no new info).
     */
    public fun advances(current: CursorVector, incoming: CursorVector): Boolean {
        val byProducer = current.entries.associate { it.producerId to it.seq }
        for (entry in incoming.entries) {
            val cur = byProducer[entry.producerId]
            // A producer missing from current counts as an advance whatever its seq, even zero or
            // negative.
            if (cur == null || entry.seq > cur) return true
        }
        return false
    }

    /** Inverse of [advances]: the incoming commit does not move the cursor forward → stale. */
    public fun isStaleCommit(current: CursorVector, incoming: CursorVector): Boolean =
        !advances(current, incoming)

    /** Collapses entries of the same producer to their max seq, sorted by producer. */
    public fun CursorVector.normalized(): CursorVector =
        CursorVector(
            entries.groupBy { it.producerId }
                .map { (pid, list) -> CursorEntry(pid, list.maxOf { it.seq }) }
                .sortedBy { it.producerId },
        )
}
