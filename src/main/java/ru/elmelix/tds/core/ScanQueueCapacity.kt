package ru.elmelix.tds.core

/** Capacity limit of the on-device scan queue. */
object ScanQueueCapacity {
    /** Maximum number of pending scans on the device. */
    const val MAX_PENDING = 200

    /** Message shown to the operator when the queue is full. */
    const val FULL = "Очередь заполнена · отправьте накопленное. Код остался в поле"

    /** Throws when the queue already holds [MAX_PENDING] or more scans. */
    fun requireRoom(size: Int) {
        // Uses >=, so size 199 passes and size 200 throws with FULL as its message.
        if (size >= MAX_PENDING) throw IllegalStateException(FULL)
    }
}
