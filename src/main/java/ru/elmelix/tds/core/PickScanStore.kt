package ru.elmelix.tds.core

/**
 * Хранилище отложенных сканирований.
 */
interface PickScanStore {
    fun load(): List<QueuedPickScan>

    fun save(scans: List<QueuedPickScan>)

    /** Чтение, изменение и запись списка под замком хранилища. */
    fun update(change: (List<QueuedPickScan>) -> List<QueuedPickScan>) {
        // The lock is the store object itself, so concurrent update calls cannot overwrite each
        // other's changes. Direct load and save calls take no lock.
        synchronized(this) { save(change(load())) }
    }

    /** Привязывает скан к владельцу в момент записи; по умолчанию возвращает скан как есть. */
    fun capture(scan: QueuedPickScan): QueuedPickScan = scan

    /** Разрешена ли отправка отложенного скана; по умолчанию — всегда. */
    fun permitsSend(scan: QueuedPickScan): Boolean = true

    /** Принадлежит ли скан текущему владельцу; по умолчанию — всегда. */
    fun sameOwner(scan: QueuedPickScan): Boolean = true
}
