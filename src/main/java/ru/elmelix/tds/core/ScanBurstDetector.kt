package ru.elmelix.tds.core

/**
 * Детектор авто-отправки скана.
 *  - быстрый печатающий поток (символы чаще [GAP_MS] или [WIDE_GAP_MS]) длиной
 *    >= [minLength] — сабмит через [DEBOUNCE_MS] после последнего символа
 *    (каждый новый символ перезапускает таймер);
 *  - приращение значения на 3 и более символов сразу при длине >= [minLength]
 *    считается вставкой скана целиком и тоже уходит в автосабмит;
 *  - медленный ввод снижает счётчики быстрых символов и отменяет таймер.
 */
class ScanBurstDetector(
    private val scheduler: ScanScheduler,
    private val clock: ScanClock = ScanClock { System.currentTimeMillis() },
    private val minLength: Int = MIN_LENGTH,
    private val onAutoSubmit: (String) -> Unit,
) {

    private var pending: Cancelable? = null
    private var last = 0L
    private var fast = 0
    private var wideFast = 0
    private var prevValue = ""

    fun reset() {
        last = 0L
        fast = 0
        wideFast = 0
        prevValue = ""
        cancelPending()
    }

    /** Обработка очередного значения поля ввода. */
    fun onInput(value: String) {
        // Clearing the field drops all counters and any scheduled submit.
        if (value.isEmpty()) { reset(); return }
        val latin = ScanLayout.toLatin(value)
        // A deletion pushes 0, an append pushes only the new characters, and any other change
        // counts the whole value; e.g. "AB" to "ABCDE" pushes 3.
        val deleted = latin.length < prevValue.length && prevValue.startsWith(latin)
        val appended = if (latin.length > prevValue.length && latin.startsWith(prevValue)) {
            latin.length - prevValue.length
        } else 0
        val pushed = if (deleted) 0 else if (appended > 0) appended else latin.length
        prevValue = latin

        // Приращение >= 3 символов за раз — значение пришло пачкой, сразу планируем автосабмит.
        if (pushed >= 3 && latin.trim().length >= minLength) {
            scheduleDirect(latin)
            return
        }
        cancelPending()
        onChar(latin)
    }

    /**
     * Bulk-вход: строка пришла готовой разом, метрика интервалов неприменима,
     * поэтому она всегда уходит в автосабмит через дебаунс.
     */
    fun onBulkInput(value: String) {
        // Unlike onInput, no minimum length check applies here.
        prevValue = ScanLayout.toLatin(value)
        scheduleDirect(prevValue)
    }

    fun destroy() = cancelPending()

    private fun onChar(buffer: String) {
        val now = clock.nowMs()
        // The first character after a reset has no gap and counts as slow.
        val gapMs = if (last == 0L) Long.MAX_VALUE else now - last
        last = now
        // Counters are capped, so a long fast run builds no reserve, and one slow gap drops fast
        // below MIN_FAST.
        fast = minOf(MIN_FAST, if (gapMs < GAP_MS) fast + 1 else maxOf(0, fast - 1))
        wideFast = minOf(WIDE_MIN_FAST, if (gapMs < WIDE_GAP_MS) wideFast + 1 else maxOf(0, wideFast - 1))
        cancelPending()
        if ((fast >= MIN_FAST || wideFast >= WIDE_MIN_FAST) && buffer.trim().length >= minLength) {
            scheduleDirect(buffer)
        }
    }

    private fun scheduleDirect(buffer: String) {
        cancelPending()
        pending = scheduler.schedule(DEBOUNCE_MS) {
            // Cleared before the callback so a reset inside onAutoSubmit cancels no task that has
            // already run.
            pending = null
            onAutoSubmit(buffer)
        }
    }

    private fun cancelPending() {
        pending?.cancel()
        pending = null
    }

    companion object {
        const val MIN_LENGTH = 4
        const val GAP_MS = 40L
        const val MIN_FAST = 3
        const val WIDE_GAP_MS = 115L
        const val WIDE_MIN_FAST = 5
        const val DEBOUNCE_MS = 140L
    }
}
