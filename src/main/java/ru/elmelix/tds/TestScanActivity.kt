/*
 * Runs a scanner read check on the device. Key events from a hardware scanner pass through
 * dispatchKeyEvent, where ScanCheck classifies each one: a service key inserts a GS character into
 * the buffer field, an end-of-code key starts analysis, and other keys reach the field normally.
 * analyze passes the buffer text, the gsFromKey flag and a copy of the key log to
 * ScanCheck.analyze, clears that shared state and then paints the report. The analyze and reset
 * buttons swap visibility, and that visibility also decides whether focus is restored when the
 * window regains focus.
 */
package ru.elmelix.tds

import android.os.Bundle
import android.os.Handler
import android.text.Html
import android.view.KeyEvent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

import kotlin.concurrent.thread

import ru.elmelix.tds.core.ScanCheck
import ru.elmelix.tds.core.ElmelixAuthClient
import ru.elmelix.tds.core.TenantAddress

/**
 * TestScanActivity проводит проверку чтения кода Честного знака сканером
 * на этом устройстве.
 *
 * Нажатия клавиш перехватываются в dispatchKeyEvent: служебная клавиша
 * сканера превращается в GS, конец кода запускает разбор, непечатные
 * клавиши пишутся в лог ввода.
 */
class TestScanActivity : TdsActivity() {
    private lateinit var buffer: EditText
    private lateinit var resultView: TextView
    private lateinit var resultBlock: View
    private lateinit var resultTitle: TextView
    private lateinit var resultText: TextView
    private lateinit var resultMetrics: TextView
    private lateinit var keyLogView: TextView
    private lateinit var fieldsView: TextView
    private lateinit var focusNote: TextView
    private lateinit var analyzeButton: Button
    private lateinit var resetButton: Button
    /** GS был вставлен по служебной клавише сканера. */
    private var gsFromKey = false
    /** Лог служебных и непечатных клавиш, пришедших при сканировании. */
    private val keyLog = ArrayList<String>()

    /** Тестовые коды, загруженные с сервера, для эмуляции скана. */
    var samples: List<String> = emptyList()
    /**
     * Index of the next sample to replay. emulateNext takes it modulo samples.size, so with 3
     * samples the values 0, 1, 2, 3 pick samples 0, 1, 2, 0.
     */
    private var sampleIndex = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_test_scan)
        buffer = findViewById(R.id.buffer)
        resultView = findViewById(R.id.result)
        resultBlock = findViewById(R.id.ts_result)
        resultTitle = findViewById(R.id.ts_result_title)
        resultText = findViewById(R.id.ts_result_text)
        resultMetrics = findViewById(R.id.ts_result_metrics)
        keyLogView = findViewById(R.id.ts_keylog)
        fieldsView = findViewById(R.id.ts_fields)
        focusNote = findViewById(R.id.ts_focus_note)
        analyzeButton = findViewById(R.id.analyze)
        resetButton = findViewById(R.id.reset)

        // Пошаговый блок «подключите → возьмите → сканируйте».
        findViewById<TextView>(R.id.ts_title).text = "Проверка сканера Честного знака"
        findViewById<TextView>(R.id.ts_lead).text = "Проверьте камеру телефона или сканер до сборки настоящего заказа."
        findViewById<TextView>(R.id.ts_step1).text = html("<b>1. Подключите</b>\nUSB или Bluetooth-сканер")
        findViewById<TextView>(R.id.ts_step2).text = html("<b>2. Возьмите</b>\nполную марку с кодами 91/92")
        findViewById<TextView>(R.id.ts_step3).text = html("<b>3. Сканируйте</b>\nнажмите на поле ниже, затем считайте код")

        findViewById<TextView>(R.id.ts_field_label).text = "Поле готово — сканируйте Data Matrix"

        findViewById<TextView>(R.id.ts_privacy).text =
            "🔒 Код проверяется только на этом устройстве, не показывается и не отправляется на сервер. После проверки поле очищается."
        focusNote.text = "Поле сканирования потеряло фокус — скан мог уйти в никуда. Коснитесь поля и повторите скан."
        findViewById<TextView>(R.id.ts_not_validator).text =
            "Это проверка чтения, а не подлинности или статуса марки."
        findViewById<TextView>(R.id.ts_help_q).text = "Что делать, если GS отсутствует?"
        findViewById<TextView>(R.id.ts_help_a).text =
            "В инструкции сканера найдите Transmit FNC1, GS separator, ASCII 29, Control Character или Ctrl+]. Не выполняйте заводской сброс, пока не сохранена текущая конфигурация."

        // Распознавание камерой в этой сборке недоступно — показываем это
        // отдельным блоком.
        findViewById<TextView>(R.id.ts_camera_title).text = "Камера телефона"
        findViewById<TextView>(R.id.ts_camera_state).text =
            "Распознавание кодов камерой в этой сборке ТСД не подключено: сборка собирается без сторонних библиотек, а системного распознавания штрихкодов в Android нет. Коды принимает сканер — проверка читает тот же код и ничего не отправляет на сервер."

        analyzeButton.setOnClickListener { analyze() }
        resetButton.setOnClickListener { reset() }
        findViewById<Button>(R.id.emulateScan).setOnClickListener { emulateNext() }
        findViewById<Button>(R.id.loadSamples).setOnClickListener { loadSamples() }
        // Clears the same three pieces of scan state that analyze and reset clear, but leaves the
        // result block and the buttons unchanged.
        findViewById<Button>(R.id.clearBuffer).setOnClickListener {
            buffer.setText("")
            keyLog.clear()
            gsFromKey = false
            focusNote.visibility = View.GONE
            resultView.text = getString(R.string.buffer_cleared)
        }
        // The note appears only when the field loses focus while it already holds text, meaning a
        // scan was in progress.
        buffer.setOnFocusChangeListener { _, hasFocus ->
            focusNote.visibility =
                if (!hasFocus && buffer.text.isNotEmpty()) View.VISIBLE else View.GONE
        }

        // Samples are requested on every creation; without a stored session this only shows the
        // not-logged-in message.
        loadSamples()
    }

    private fun html(value: String): CharSequence =
        Html.fromHtml(value, Html.FROM_HTML_MODE_LEGACY)

    /**
     * Перехватываем нажатия до поля ввода: служебная клавиша вставляет GS,
     * конец кода запускает разбор, остальное идёт штатным путём.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Only key-down events are classified; key-up and other actions go straight to default
        // handling, so each press is logged at most once.
        if (event.action != KeyEvent.ACTION_DOWN) {
            return super.dispatchKeyEvent(event)
        }
        val key = signalOf(event)
        when {
            // Returning true consumes the event, so the service key itself never reaches the
            // field; only the GS from insertGs does.
            ScanCheck.isServiceKey(key) -> {
                // keyLogAccepts receives the current log size, so ScanCheck decides when the log
                // stops growing.
                if (ScanCheck.keyLogAccepts(keyLog.size)) {
                    keyLog += ScanCheck.describeKey(key, recognised = true)
                }
                insertGs()
                return true
            }
            // Whatever key ScanCheck treats as the end of a code is consumed here and never typed
            // into the field; analysis starts instead.
            ScanCheck.isEndOfCode(key) -> {
                analyze()
                return true
            }
            else -> {
                // Printable keys are not logged. Only non-printable keys that fall through are
                // recorded, with recognised = false to set them apart from service keys.
                if (!ScanCheck.isPrintable(key) && ScanCheck.keyLogAccepts(keyLog.size)) {
                    keyLog += ScanCheck.describeKey(key, recognised = false)
                }
                // Обычные символы попадают в поле ввода штатным путём.
                return super.dispatchKeyEvent(event)
            }
        }
    }

    private fun signalOf(event: KeyEvent) = ScanCheck.KeySignal(
        keyName = keyNameOf(event),
        code = "",
        keyCode = event.keyCode,
        ctrl = event.isCtrlPressed,
        alt = event.isAltPressed,
        meta = event.isMetaPressed,
        unicodeChar = event.unicodeChar,
    )

    private fun keyNameOf(event: KeyEvent): String {
        val unicode = event.unicodeChar
        return when {
            // The keyCode branches below are reached only when the event yields no printable
            // character. Unlisted keys become "code" plus the number, for example keyCode 131
            // gives "code131".
            unicode >= 0x20 -> unicode.toChar().toString()
            event.keyCode == KeyEvent.KEYCODE_TAB -> "Tab"
            event.keyCode == KeyEvent.KEYCODE_RIGHT_BRACKET -> "]"
            event.keyCode == KeyEvent.KEYCODE_ESCAPE -> "Escape"
            event.keyCode == KeyEvent.KEYCODE_F8 -> "F8"
            event.keyCode == KeyEvent.KEYCODE_ENTER -> "Enter"
            event.keyCode == KeyEvent.KEYCODE_DEL -> "Backspace"
            else -> "code${event.keyCode}"
        }
    }

    private fun insertGs() {
        // selectionStart can be -1 when there is no selection. Clamping keeps the insert in range:
        // -1 becomes 0, and 12 in a 10-character text becomes 10.
        val position = buffer.selectionStart.coerceAtLeast(0).coerceAtMost(buffer.text.length)
        buffer.text.insert(position, "\u001d")
        // Placing the cursor after the inserted character makes the next scanned characters follow
        // the GS instead of landing before it.
        buffer.setSelection(position + 1)
        // The flag is passed to ScanCheck.analyze and is cleared after every analysis, reset or
        // manual clear.
        gsFromKey = true
    }

    private fun analyze() {
        val code = buffer.text.toString()
        // The format is derived from the same raw text. keyLog is copied with toList, so the clear
        // just below does not empty the list the report was built from.
        val report = ScanCheck.analyze(
            raw = code,
            gsFromKey = gsFromKey,
            keyLog = keyLog.toList(),
            format = ScanCheck.formatOf(code),
        )
        // Поле всегда очищаем — независимо от того, есть GS или нет.
        buffer.setText("")
        keyLog.clear()
        gsFromKey = false
        focusNote.visibility = View.GONE

        paint(report)
        ScanFeedback.focus(this)
    }

    private fun paint(report: ScanCheck.Report) {
        resultBlock.visibility = View.VISIBLE
        resultTitle.text = report.title
        resultText.text = report.text
        resultMetrics.text = report.metrics
        keyLogView.text = report.keyLog
        keyLogView.visibility = View.VISIBLE
        fieldsView.text = report.fields

        // Checks run in a fixed order, so a report flagged both success and danger gets the
        // success colour; with no flag set the plain text colour is used.
        val colorRes = when {
            report.success -> R.color.tds_success
            report.danger -> R.color.tds_danger
            report.warning -> R.color.tds_warning
            else -> R.color.tds_text
        }
        resultTitle.setTextColor(getColor(colorRes))

        resultView.text = report.metrics

        // Hiding analyze and showing reset marks that a result is on screen; onWindowFocusChanged
        // reads analyzeButton visibility for that purpose.
        analyzeButton.visibility = View.GONE
        resetButton.visibility = View.VISIBLE
    }

    /**
     * Returns the screen to its pre-result state and leaves resultView text untouched.
     */
    private fun reset() {
        buffer.setText("")
        keyLog.clear()
        gsFromKey = false
        resultBlock.visibility = View.GONE
        keyLogView.text = ""
        fieldsView.text = ""
        analyzeButton.visibility = View.VISIBLE
        resetButton.visibility = View.GONE
        ScanFeedback.focus(this)
    }

    /** Эмулирует следующий тестовый код из загруженного набора — для пробы UI. */
    private fun emulateNext() {
        if (samples.isEmpty()) {
            resultView.text = getString(R.string.no_samples_yet)
            return
        }
        // reset runs first, so the replay starts with an empty field, an empty log, the flag
        // cleared and the analyze button visible.
        reset()
        val code = samples[sampleIndex % samples.size]
        sampleIndex++
        // Печатаем код «посимвольно», как будто его вводит сканер.
        var soFar = ""
        // Posting to the main looper keeps every view update on the UI thread.
        val handler = Handler(mainLooper)
        // Character i is posted i*5 ms later and appended to soFar. For a 30-character code,
        // characters land from 0 to 145 ms and analyze runs at 30*5+20 = 170 ms. The text is set
        // directly, bypassing dispatchKeyEvent, so gsFromKey stays false and the key log stays
        // empty.
        code.forEachIndexed { i, ch ->
            handler.postDelayed({
                soFar += ch
                buffer.setText(soFar)
                buffer.setSelection(soFar.length)
            }, i * 5L)
        }
        handler.postDelayed({ analyze() }, code.length * 5L + 20)
    }

    private fun loadSamples() {
        val session = Session(this)
        val baseUrl = session.baseUrl
        val token = session.accessToken
        // Both the base URL and the access token are required; if either is missing, no request is
        // made.
        if (baseUrl == null || token == null) {
            resultView.text = getString(R.string.not_logged_in)
            return
        }
        resultView.text = getString(R.string.loading_samples)
        // The network call runs off the UI thread, and views are touched only inside
        // runOnUiThread.
        thread {
            val client = ElmelixAuthClient(HttpUrlClient(), AndroidJson())
            val addr = TenantAddress.parse(baseUrl)
            // Any exception from the request becomes an empty list, so a failed load is reported
            // the same way as a server returning no codes.
            val codes = runCatching { client.sampleBarcodes(addr, token) }.getOrDefault(emptyList())
            runOnUiThread {
                samples = codes
                resultView.text = if (codes.isEmpty()) {
                    getString(R.string.no_samples)
                } else {
                    // The message receives the number of codes and the first code.
                    getString(R.string.samples_loaded, codes.size, codes.first())
                }
            }
        }
    }

    /**
     * Пока результат не показан, при возврате фокуса окна снова ставим фокус
     * в поле сканирования.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Focus is restored only while no result is shown (analyze visible); once a result is
        // painted, regaining window focus changes nothing.
        if (hasFocus && analyzeButton.visibility == View.VISIBLE) {
            ScanFeedback.focus(this)
        }
    }
}
