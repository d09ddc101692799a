package ru.elmelix.tds.core

/** Raw storage for the serialized scan queue. */
interface ScanQueueBytes {
    fun read(): String?
    fun write(raw: String): Boolean
    val lock: Any
    /**
     * Holds the key pair of an unconfirmed write; null when none.
     */
    val writeState: ScanQueueWriteState
}
