/*
 * Gives the operator feedback on a scan result. show sets the message text and colour, then
 * derives one accepted flag that picks both the vibration pattern and the tone, and can finally
 * return focus to the scanner buffer. Patterns, tone lists and durations all come from ScanSignal.
 * waveform turns the tones into 16-bit mono PCM at 44.1 kHz, and play writes that to a static
 * AudioTrack on a short-lived background thread, so the caller never waits for the sound.
 */
package ru.elmelix.tds

import android.app.Activity
import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.TextView
import kotlin.concurrent.thread
import kotlin.math.PI
import kotlin.math.min
import kotlin.math.sin
import ru.elmelix.tds.core.ScanSignal

/**
 * Звук сигнала сканирования + вибрация.
 *
 * Вибрация — [ScanSignal.vibration], тоны — [ScanSignal.tones].
 */
internal object ScanFeedback {

    /**
     * Показать результат: цвет+текст и звук+вибрация.
     *
     * [pending] — часть сканов ещё ждёт сверки: показывается как предупреждение.
     * [persistent] — сообщение переживает пересоздание экрана (поворот, смена темы).
     * [completed] — то же, что [success]; [wantFocus] — вернуть фокус буферу сканера ([focus]).
     */
    fun show(
        activity: Activity,
        text: TextView,
        message: String,
        success: Boolean = false,
        warning: Boolean = false,
        vibrate: Boolean = true,
        persistent: Boolean = false,
        pending: Boolean = false,
        completed: Boolean = false,
        wantFocus: Boolean = false,
    ) {
        text.text = message
        // The text is saved with the view state only when persistent is set, which lets the
        // message survive activity recreation.
        text.freezesText = persistent
        text.setTextColor(
            activity.getColor(
                when {
                    // Success wins the colour even when a warning is also set. With success=true
                    // and warning=true the success colour is shown, but accepted below is false,
                    // so the rejection vibration and tone are used.
                    success || completed -> R.color.tds_success
                    warning || pending -> R.color.tds_warning
                    else -> R.color.tds_danger
                },
            ),
        )
        // The message is also exposed as the accessibility description.
        text.contentDescription = message
        val accepted = (success || completed) && !warning && !pending
        // The vibrate flag only turns off vibration; the tone is played in every case.
        if (vibrate) vibrate(activity, accepted)
        play(accepted)
        if (wantFocus) focus(activity)
    }

    /**
     * Буфер сканера получает фокус, но не показывает экранную клавиатуру;
     * уже показанная клавиатура скрывается.
     */
    fun focus(activity: Activity) {
        // If the layout has no buffer view, nothing happens.
        activity.findViewById<EditText>(R.id.buffer)?.let {
            // Turning off soft input on focus stops the keyboard from opening when focus arrives;
            // the explicit hide below closes one that is already shown.
            it.showSoftInputOnFocus = false
            it.requestFocus()
            val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(it.windowToken, 0)
        }
    }

    // --- Вибрация ---

    @Suppress("DEPRECATION")
    private fun vibrate(activity: Activity, ok: Boolean) {
        // Without a vibrator service the call just returns.
        val vibrator = activity.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator ?: return
        val pattern = ScanSignal.vibration(ok)
        // From API 26 the pattern plays once as a waveform (repeat index -1); older devices get
        // one continuous vibration lasting the sum of the pattern in milliseconds.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            vibrator.vibrate(VibrationEffect.createWaveform(pattern, -1))
        else vibrator.vibrate(pattern.sum())
    }

    // --- Звук ---

    private const val SAMPLE_RATE = 44_100
    private const val AMPLITUDE = 0.35

    private fun play(ok: Boolean) {
        // A failure while building the samples, or an empty result, means no sound at all.
        val samples = runCatching { waveform(ok) }.getOrNull()
        if (samples == null || samples.isEmpty()) return
        // Playback runs on its own thread because it sleeps for the length of the signal;
        // runCatching keeps any audio error inside that thread.
        thread(name = "tds-scan-tone") {
            runCatching {
                // The buffer holds two bytes per 16-bit sample, so the static track holds the
                // whole signal at once.
                val track = AudioTrack.Builder()
                    .setAudioAttributes(
                        AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .build(),
                    )
                    .setAudioFormat(
                        AudioFormat.Builder()
                            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                            .setSampleRate(SAMPLE_RATE)
                            .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                            .build(),
                    )
                    .setBufferSizeInBytes(samples.size * 2)
                    .setTransferMode(AudioTrack.MODE_STATIC)
                    .build()
                // In static mode the data has to be written before play is called.
                try {
                    track.write(samples, 0, samples.size)
                    track.setVolume(AudioTrack.getMaxVolume())
                    track.play()
                    // Дождаться окончания сигнала (с небольшим запасом) перед остановкой.
                    Thread.sleep(ScanSignal.durationMs(ok) + 40L)
                } finally {
                    // A failing stop is swallowed so that release still runs.
                    runCatching { track.stop() }
                    track.release()
                }
            }
        }
    }

    /** Синусоидальные тоны с огибающей в 8% длины каждого тона. */
    private fun waveform(ok: Boolean): ShortArray {
        val tones = ScanSignal.tones(ok)
        val total = ScanSignal.durationMs(ok)
        // The buffer covers the whole signal: for 200 ms that is 200 * 44100 / 1000 = 8820
        // samples.
        val out = ShortArray(total * SAMPLE_RATE / 1000)
        tones.forEach { tone ->
            val start = tone.delayMs * SAMPLE_RATE / 1000
            val length = tone.ms * SAMPLE_RATE / 1000
            for (i in 0 until length) {
                val at = start + i
                // Samples that fall past the end of the buffer are dropped.
                if (at >= out.size) break
                // The ramp is 8% of the tone length and at least one sample. For 4410 samples it
                // is 352.8, so gate is 0 at both ends, about 0.5 at i = 176, and capped at 1 in
                // the middle.
                val gate = min(i, length - 1 - i).toDouble() / (length * 0.08).coerceAtLeast(1.0)
                val env = gate.coerceAtMost(1.0)
                // Phase counts from the tone's own start, so every tone begins at zero.
                val value = sin(2 * PI * tone.hz * i / SAMPLE_RATE) * AMPLITUDE * env * Short.MAX_VALUE
                out[at] = value.toInt().toShort()
            }
        }
        return out
    }
}
