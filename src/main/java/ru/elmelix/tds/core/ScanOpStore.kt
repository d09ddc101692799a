package ru.elmelix.tds.core

/** Persistence for the scan op log, keyed by (scope, deal). [save] replaces the stored list. */
interface ScanOpStore {
    fun load(scope: String, dealId: Int): List<ScanOp>
    /**
     * Replaces the stored list; to append, load, extend and save.
     */
    fun save(scope: String, dealId: Int, ops: List<ScanOp>)
}
