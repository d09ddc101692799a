package ru.elmelix.tds.core

/**
 * Совместная DOWN/UP-обработка клавиш с [PhotoScanKeyHost].
 *
 * Если host потребил DOWN клавиши, парный UP с тем же keyCode тоже считается потреблённым.
 * BACK и события, не являющиеся DOWN/UP, никогда не перехватываются.
 */
class PhotoScanKeyBridge {

    /** Уникальные keyCode, по которым DOWN уже прошёл через обработчик. Их UP тоже глотаем. */
    private val handledDown = mutableSetOf<Int>()

    /**
     * Главный диспетчер.
     *
     * Возвращает:
     *  * `true` — событие потреблено (host его обработал либо это UP после потреблённого DOWN);
     *  * `false` — отдаём стандартному обработчику (нет host / BACK / управляющий символ).
     */
    fun dispatch(key: Key, host: PhotoScanKeyHost?): Boolean {
        if (host == null || key.back || key.action == Action.OTHER) return false
        // The set is only touched on UP, and before the control-character check. So an UP that
        // follows a consumed DOWN still counts as paired, whatever its character.
        val pairedUp = key.action == Action.UP && handledDown.remove(key.keyCode)
        // Управляющие символы (кроме GS, 0x1D) host не получает, если это не Enter и не парный UP.
        if (key.unicodeChar < 32 && key.unicodeChar != ScanCheck.KEY_ASCII_29 && !key.enter && !pairedUp) {
            return false
        }
        val consumed = host.consumePhotoScanKey(key)
        // Only consumed DOWNs are remembered. Repeated DOWNs for one keyCode leave a single entry,
        // and the first UP clears it.
        if (key.action == Action.DOWN && consumed) handledDown += key.keyCode
        // A paired UP reports consumed even when the host declines it, so the default handler
        // never sees half of the pair.
        return consumed || pairedUp
    }

    enum class Action { DOWN, UP, OTHER }

    data class Key(
        val keyCode: Int,
        val action: Action,
        /** Unicode-символ клавиши; 0 для спец-клавиш. */
        val unicodeChar: Int = 0,
        /** `true`, если клавиша — Enter. */
        val enter: Boolean = false,
        /** `true`, если клавиша — BACK: такое событие не перехватывается. */
        val back: Boolean = false,
    )
}
