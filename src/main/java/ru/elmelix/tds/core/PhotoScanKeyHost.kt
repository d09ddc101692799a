package ru.elmelix.tds.core

/**
 * Контракт приёма клавиш экрана сканирования.
 *
 * Контракт:
 *  * `false` — событие не обработано, его пробрасывают дальше;
 *  * `true` — событие потреблено host'ом.
 */
interface PhotoScanKeyHost {
    /** `true` — обработано, дальше не пускать. */
    fun consumePhotoScanKey(key: PhotoScanKeyBridge.Key): Boolean
}
