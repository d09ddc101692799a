package ru.elmelix.tds

import android.media.AudioManager
import android.media.ToneGenerator

/**
 * Короткие тональные сигналы сканирования: разные тоны для успеха и ошибки.
 */
internal object ScanSound {
    const val VOLUME = 12 // 0..100
    const val DURATION_MS = 130
    const val OK_TONE = 24 // принято
    const val ERR_TONE = 21 // отказ

    /** Создаётся лениво при первом сигнале. */
    private var generator: ToneGenerator? = null

    private fun generator(): ToneGenerator? {
        // Once created, the generator is reused for every later signal.
        generator?.let { return it }
        return try {
            // A failed creation leaves the field null, so the next play tries again.
            ToneGenerator(AudioManager.STREAM_MUSIC, VOLUME).also { generator = it }
        } catch (_: RuntimeException) {
            // Генератор недоступен — звук просто не воспроизведётся.
            null
        }
    }

    fun play(ok: Boolean) {
        val gen = generator() ?: return
        val tone = if (ok) OK_TONE else ERR_TONE
        try {
            gen.startTone(tone, DURATION_MS)
        } catch (_: RuntimeException) {
            // Поток занят/недоступен — молча пропускаем.
        }
    }

    /** Освободить аудио-канал. */
    fun release() {
        try {
            generator?.release()
        } catch (_: RuntimeException) {
        }
        // Cleared so that a later play builds a fresh generator.
        generator = null
    }
}
