package ru.elmelix.tds

import android.app.AlertDialog
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import ru.elmelix.tds.core.ReceivingMarkingBoard

class ReceivingV2Activity : TdsActivity() {
    // region marking

    private var markingOpen = false
    /**
     * Null until a mode is chosen in this screen.
     */
    private var markingMode: ReceivingMarkingBoard.Mode? = null
    private var markingOnline = false
    // Set while the next scan is taken as a code from the label.
    private var markingRawPending = false
    private var markingRawCode = ""

    // endregion

    private lateinit var result: TextView
    private lateinit var buffer: EditText

    /** Sets the marking panel's captions and attaches its listeners. */
    private fun bindMarking() {
        findViewById<TextView>(R.id.rv2_marking_toggle).text = "Честный знак"
        findViewById<TextView>(R.id.rv2_marking_lead).text =
            "Сканируйте код с каждой принятой единицы товара. " +
                "Количество товара учитывается в обычной приёмке."
        findViewById<TextView>(R.id.rv2_marking_note).text =
            "Проверяем формат, повторы, товар и список поставки. " +
                "Онлайн-проверка использует подключение клиента к ЧЗ. " +
                "Если оно недоступно, статус проверяется через Truemark и MarketFox. " +
                "Резервные сервисы не подтверждают криптографическую подлинность."
        findViewById<TextView>(R.id.rv2_marking_how).text = "Как это работает?"
        findViewById<TextView>(R.id.rv2_marking_mode_label).text =
            "Проверка для этой поставки"
        // Mode captions come from the enum labels, so the buttons always match the mode names.
        findViewById<TextView>(R.id.rv2_marking_mode_off).text = ReceivingMarkingBoard.Mode.OFF.label
        findViewById<TextView>(R.id.rv2_marking_mode_scan).text = ReceivingMarkingBoard.Mode.SCAN.label
        findViewById<TextView>(R.id.rv2_marking_mode_whitelist).text =
            ReceivingMarkingBoard.Mode.WHITELIST.label
        findViewById<CheckBox>(R.id.rv2_marking_online).text =
            "Дополнительно проверять статус онлайн"
        findViewById<TextView>(R.id.rv2_marking_save).text = "Сохранить режим и исключения"
        findViewById<TextView>(R.id.rv2_marking_product_label).text = "Товар"
        findViewById<TextView>(R.id.rv2_marking_code_label).text = "Код маркировки"
        findViewById<TextView>(R.id.rv2_marking_code_hint).text =
            "Сканируйте Data Matrix и нажмите Enter"
        findViewById<TextView>(R.id.rv2_marking_code_submit).text = "Записать код"
        findViewById<TextView>(R.id.rv2_marking_file_label).text =
            "Файл клиента для выбранного товара"
        findViewById<TextView>(R.id.rv2_marking_upload).text = "Загрузить список"
        findViewById<TextView>(R.id.rv2_marking_results_label).text =
            "Ответы сервисов — последние 100 сканов"
        findViewById<TextView>(R.id.rv2_marking_corrections_title).text =
            "Исправить ошибочный скан"
        findViewById<TextView>(R.id.rv2_marking_pick_raw).text =
            "Или код с этикетки (если его нет среди последних 100)"
        findViewById<TextView>(R.id.rv2_marking_reason_label).text = "Причина"
        findViewById<EditText>(R.id.rv2_marking_reason).hint =
            "Например, отложили повреждённый товар"
        findViewById<TextView>(R.id.rv2_marking_remove).text = "Удалить выбранный скан"
        findViewById<TextView>(R.id.rv2_marking_waive).text =
            "Принять выбранный код по решению менеджера"
        findViewById<TextView>(R.id.rv2_marking_refresh).text = "Обновить сверку"
        findViewById<TextView>(R.id.rv2_marking_export).text = "Выгрузить коды ЧЗ (Excel)"

        findViewById<Button>(R.id.rv2_marking_toggle).setOnClickListener {
            markingOpen = !markingOpen
            // The header and panes are redrawn for the new open state before any loading starts.
            renderHeader()
            renderPanes()
            // Data is loaded only when the panel opens; closing it just redraws.
            if (markingOpen) loadMarking()
        }
        // Each mode button is bound to its own mode, so a new mode needs an entry here as well as
        // a caption above.
        listOf(
            R.id.rv2_marking_mode_off to ReceivingMarkingBoard.Mode.OFF,
            R.id.rv2_marking_mode_scan to ReceivingMarkingBoard.Mode.SCAN,
            R.id.rv2_marking_mode_whitelist to ReceivingMarkingBoard.Mode.WHITELIST,
        ).forEach { (id, mode) ->
            findViewById<Button>(id).setOnClickListener { setMarkingMode(mode) }
        }
        // Only the field is updated; the panel is not redrawn and nothing is sent.
        findViewById<CheckBox>(R.id.rv2_marking_online).setOnCheckedChangeListener { _, checked ->
            markingOnline = checked
        }
        findViewById<Button>(R.id.rv2_marking_save).setOnClickListener { saveMarking() }
        findViewById<Button>(R.id.rv2_marking_how).setOnClickListener {
            AlertDialog.Builder(this)
                .setTitle("Как это работает?")
                .setMessage(
                    "Сначала сохраните принятое количество товара. Выберите товар ниже " +
                        "и сканируйте его коды. Если клиент прислал файл, загрузите его " +
                        "до сканирования: одна колонка кодов без заголовка, CSV, TXT или " +
                        "XLSX. Менеджер может отметить товары без маркировки. Завершение " +
                        "приёмки проверит число кодов по каждому товару. В резервном " +
                        "режиме достаточно одного положительного ответа при отсутствии " +
                        "отрицательных и противоречащих ответов; источник будет указан. " +
                        "Отказ ЧЗ резерв не отменяет. Если все источники недоступны, скан " +
                        "остаётся в очереди."
                )
                .setPositiveButton("Закрыть", null)
                .show()
        }
        findViewById<Button>(R.id.rv2_marking_product).setOnClickListener { openProductChooser() }
        findViewById<Button>(R.id.rv2_marking_code_submit).setOnClickListener {
            val code = scannedCode(buffer)
            // An empty code only shows an error; the buffer and panel stay as they were.
            if (code.isEmpty()) {
                ScanFeedback.show(this, result, getString(R.string.receiving_v2_needs_code), error = true)
                return@setOnClickListener
            }
            // The buffer is read before it is cleared, and cleared before the scan is handled, so
            // the next scan starts from an empty field even if handling this one fails.
            buffer.setText("")
            markingScan(code)
        }
        findViewById<Button>(R.id.rv2_marking_upload).setOnClickListener { openFileChooser() }
        findViewById<Button>(R.id.rv2_marking_recheck).setOnClickListener { recheckMarking() }
        findViewById<Button>(R.id.rv2_marking_pick_code).setOnClickListener { openCodeChooser() }
        findViewById<Button>(R.id.rv2_marking_pick_raw).setOnClickListener {
            // Arms the next scan to be taken as a label code; the previous label code is dropped
            // so a stale one cannot be used.
            markingRawPending = true
            markingRawCode = ""
            renderMarking()
            // Focus goes back to the scan input so the label code can be scanned at once.
            ScanFeedback.focus(this)
        }
        findViewById<Button>(R.id.rv2_marking_remove).setOnClickListener { removeMarkingCode() }
        findViewById<Button>(R.id.rv2_marking_waive).setOnClickListener { waiveMarkingCode() }
        // Refresh reloads even when the panel is closed.
        findViewById<Button>(R.id.rv2_marking_refresh).setOnClickListener { loadMarking() }
        findViewById<Button>(R.id.rv2_marking_export).setOnClickListener { exportMarking() }
    }

    /** Remembers the chosen mode and redraws the marking panel. */
    private fun setMarkingMode(mode: ReceivingMarkingBoard.Mode) {
        // Only the local choice changes here; nothing is sent until the save button is pressed.
        markingMode = mode
        renderMarking()
    }
}
