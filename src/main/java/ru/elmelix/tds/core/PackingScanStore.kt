package ru.elmelix.tds.core

/**
 * Durable store holding at most one captured scan per owner.
 *
 * [replace] and [remove] act only when the stored scan still equals the expected one.
 */
interface PackingScanStore {
    fun save(scan: PackingCapturedScan)
    fun load(owner: String): PackingCapturedScan?

    fun replace(
        expected: PackingCapturedScan,
        next: PackingCapturedScan,
    ): Boolean {
        // Returns false without writing when the stored scan differs, including when none is
        // stored.
        if (load(expected.owner) != expected) return false
        save(next)
        return true
    }

    /**
     * A scan replaced since it was read is kept, not cleared.
     */
    fun remove(expected: PackingCapturedScan): Boolean {
        if (load(expected.owner) != expected) return false
        clear(expected.owner)
        return true
    }

    /** Removes the stored scan of [owner] unconditionally. */
    fun clear(owner: String)
}
