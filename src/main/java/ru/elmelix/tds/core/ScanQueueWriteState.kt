package ru.elmelix.tds.core

/** Write state shared with the queue storage. */
class ScanQueueWriteState {
    /** Key pair of the last write whose persistence is unconfirmed; null when there is none. */
    var uncertain: Pair<String?, String>? = null
}
