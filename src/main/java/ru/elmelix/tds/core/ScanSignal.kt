package ru.elmelix.tds.core

/**
 * Логика звука/вибрации сканера: тоны и паттерн вибрации для удачного и неудачного скана.
 */
object ScanSignal {
    /**
     * delayMs is measured from the start of the sequence, not from the previous tone's end.
     */
    data class Tone(val hz: Int, val ms: Int, val delayMs: Int = 0)

    /** Один короткий высокий. */
    val OK_TONES = listOf(Tone(hz = 880, ms = 100))

    /** Два низких с паузой между импульсами. */
    val FAIL_TONES = listOf(
        Tone(hz = 300, ms = 220),
        Tone(hz = 200, ms = 220, delayMs = 240),
    )

    fun tones(ok: Boolean): List<Tone> = if (ok) OK_TONES else FAIL_TONES

    /** Паттерн вибрации. */
    fun vibration(ok: Boolean): LongArray = if (ok) longArrayOf(60) else longArrayOf(40, 80, 40)

    /**
     * Total length is the latest tone end, delayMs plus ms. For fail that is max(0+220, 240+220) =
     * 460 ms; for ok it is 100 ms.
     */
    fun durationMs(ok: Boolean): Int = tones(ok).maxOf { it.delayMs + it.ms }
}
