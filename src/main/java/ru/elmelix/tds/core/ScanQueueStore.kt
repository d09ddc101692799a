package ru.elmelix.tds.core

/** Persistent queue of unsent scans. */
interface ScanQueueStore {
    fun load(): List<QueuedScan>
    /**
     * update hands the whole changed list here, so save must replace the stored list, not append.
     */
    fun save(scans: List<QueuedScan>)

    /** Read-modify-write as one step WITHIN this process (per-store lock). */
    fun update(change: (List<QueuedScan>) -> List<QueuedScan>) =
        synchronized(this) { save(change(load())) }

    /** Queue notices; none by default. */
    fun notices(): List<ReceivingQueueNotice> = emptyList()

    /** No-op by default. */
    fun retryPersistence() {}

    /**
     * Defaults to false, in step with resolve and acknowledgeNotice, whose defaults throw
     * IllegalStateException.
     */
    val supportsCommands: Boolean get() = false
    fun resolve(scan: QueuedScan, reply: ReceivingCommandReply): Boolean = error("This store cannot persist command receipts")
    fun acknowledgeNotice(operationId: String, fingerprint: String): Unit = error("This store cannot persist command receipts")
}
