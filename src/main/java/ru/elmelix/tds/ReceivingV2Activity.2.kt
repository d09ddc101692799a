package ru.elmelix.tds

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import ru.elmelix.tds.core.ReceivingV2Board
import ru.elmelix.tds.core.ScanBurstDetector

class ReceivingV2Activity : TdsActivity() {
    private lateinit var session: Session
    private lateinit var buffer: EditText
    private lateinit var result: TextView
    private lateinit var detector: ScanBurstDetector
    /**
     * Defaults apply on every fresh start: pallet volume, one unit per scan, step 1. Nothing here
     * restores them from savedInstanceState.
     */
    private var volume = ReceivingV2Board.Volume.PALLET
    private var qtyMode = ReceivingV2Board.QtyMode.ONE
    private var scanStep = 1
    private var instructionHidden = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_receiving_v2)
        session = Session(this)
        instructionHidden = ReceivingInstructionPreference.read(this)
        buffer = findViewById(R.id.buffer)
        result = findViewById(R.id.result)
        findViewById<TextView>(R.id.rv2_title).text = "Рабочее место приёмки"
        findViewById<TextView>(R.id.rv2_sub).text = "Приёмка V2: контейнер, товары, сверка, размещение"
        findViewById<TextView>(R.id.rv2_current_label).text = "Текущий короб / паллета"
        findViewById<TextView>(R.id.rv2_current_qty_label).text = "всего в коробе / на паллете"
        findViewById<TextView>(R.id.rv2_pallet_step).text = "Шаг 1: новый короб / паллета"
        findViewById<TextView>(R.id.rv2_pallet_hint).text = "Возьмите напечатанную STR, наклейте на короб / паллету и пикните ШК сканером (ТСД) или введите вручную."
        findViewById<TextView>(R.id.rv2_mode_warn).text = "Режим этой приёмки — «вручную»: короба и STR здесь не нужны, количества вносят в карточке приёмки. Сканер по этой сделке не подключится."
        findViewById<TextView>(R.id.rv2_str_note).text = "Пикнуть здесь можно только ШК из напечатанного рулона: код товара или уже использованная этикетка дадут «Этикетка … не найдена / уже использована»."
        findViewById<TextView>(R.id.rv2_items_label).text = "Содержимое короба / паллеты".uppercase()
        // Built from the default qtyMode and scanStep, so it matches the initial button state.
        findViewById<TextView>(R.id.rv2_items_hint).text = ReceivingV2Board.itemHint(qtyMode, scanStep)
        findViewById<TextView>(R.id.rv2_qty_one).text = ReceivingV2Board.QtyMode.ONE.label
        findViewById<TextView>(R.id.rv2_qty_ask).text = ReceivingV2Board.QtyMode.ASK.label
        findViewById<TextView>(R.id.rv2_recon_title).text = "Сверка заявки и факта"
        findViewById<TextView>(R.id.rv2_recon_hint).text = "Сейчас нужно: проверьте расхождения и обязательные даты, затем подтвердите завершение приёмки."
        findViewById<TextView>(R.id.rv2_recon_cols).text = "Товар   Заявлено / Принято   Статус"
        findViewById<TextView>(R.id.rv2_place_title).text = "Размещение по ячейкам"
        findViewById<TextView>(R.id.rv2_place_pallet_label).text = "Размещаем короб / паллету"
        findViewById<TextView>(R.id.rv2_suggest_label).text = "Подсказка — везти в ячейку"
        findViewById<TextView>(R.id.rv2_suggest_others_label).text = "Другие свободные:"
        findViewById<TextView>(R.id.rv2_stock_target_title).text = "Куда положить принятый товар?"
        findViewById<TextView>(R.id.rv2_stock_warehouse).text = "На основной склад"
        findViewById<TextView>(R.id.rv2_stock_fbs).text = "Сразу на склад ФБС"
        findViewById<TextView>(R.id.rv2_lock_title).text = "Эту приёмку уже приняли вручную в офисе"
        findViewById<TextView>(R.id.rv2_lock_text).text = "Сканировать нельзя: количества внесли и зафиксировали в кабинете."
        findViewById<TextView>(R.id.rv2_finish_pallet).text = "Короб / паллета готов — следующий"
        findViewById<TextView>(R.id.rv2_go_recon).text = "Завершить приёмку"
        findViewById<TextView>(R.id.rv2_recon_back).text = "Назад"
        findViewById<TextView>(R.id.rv2_recon_confirm).text = "Подтвердить"
        findViewById<TextView>(R.id.rv2_place_cancel).text = "Отмена"
        findViewById<TextView>(R.id.rv2_place_leave).text = "Оставить без ячейки (в буфере)"
        findViewById<TextView>(R.id.rv2_deals_refresh).text = getString(R.string.receiving_v2_refresh)
        findViewById<TextView>(R.id.rv2_done_list).text = getString(R.string.receiving_v2_deals_back)
        bindPlacementMode()
        bindMarking()
        // Called after the fields are initialised so the buttons reflect the default volume and
        // quantity mode.
        setVolumeButtons()
        setQtyButtons()
        // Scanner input lands in the buffer field; the detector turns a finished burst into a code.
        detector = ScanBurstDetector(HandlerScheduler()) { code -> runOnUiThread { submit(code) } }
        buffer.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            // Every edit is forwarded, not just completed codes; a null Editable is passed on as
            // an empty string so the detector always receives a value.
            override fun afterTextChanged(s: Editable?) { detector.onInput(s?.toString() ?: "") }
        })
        findViewById<Button>(R.id.accept).setOnClickListener {
            // Manual path for codes typed into the buffer: an empty code shows feedback and is
            // never submitted.
            val code = buffer.scannedCode()
            if (code.isEmpty()) ScanFeedback.show(this, result, getString(R.string.receiving_v2_needs_code))
            else submit(code)
        }
        findViewById<Button>(R.id.rv2_menu).setOnClickListener { openMenu() }
        findViewById<Button>(R.id.rv2_deals_refresh).setOnClickListener { loadDeals() }

        // Switching volume only updates the field and redraws the buttons; an open deal is not
        // reloaded.
        findViewById<Button>(R.id.rv2_volume_pallet).setOnClickListener {
            volume = ReceivingV2Board.Volume.PALLET
            setVolumeButtons()
        }
        findViewById<Button>(R.id.rv2_volume_box).setOnClickListener {
            volume = ReceivingV2Board.Volume.BOX
            setVolumeButtons()
        }
        findViewById<Button>(R.id.rv2_qty_one).setOnClickListener { setQtyMode(ReceivingV2Board.QtyMode.ONE) }
        findViewById<Button>(R.id.rv2_qty_ask).setOnClickListener { setQtyMode(ReceivingV2Board.QtyMode.ASK) }
        // Fixed increments of 1, 5 and 10; other values go through configureCustomStep.
        findViewById<Button>(R.id.rv2_step_1).setOnClickListener { setStep(1) }
        findViewById<Button>(R.id.rv2_step_5).setOnClickListener { setStep(5) }
        findViewById<Button>(R.id.rv2_step_10).setOnClickListener { setStep(10) }
        configureCustomStep()

        findViewById<Button>(R.id.rv2_finish_pallet).setOnClickListener { finishPallet() }
        findViewById<Button>(R.id.rv2_go_recon).setOnClickListener { goRecon() }
        findViewById<Button>(R.id.rv2_recon_back).setOnClickListener { backToItems() }
        findViewById<Button>(R.id.rv2_recon_confirm).setOnClickListener { confirmFinish() }
        findViewById<Button>(R.id.rv2_place_cancel).setOnClickListener { cancelPlace() }
        findViewById<Button>(R.id.rv2_place_leave).setOnClickListener { leaveInBuffer() }
        // The stock target is passed as a plain string key, "warehouse" or "fbs".
        findViewById<Button>(R.id.rv2_stock_warehouse).setOnClickListener { setStockTarget("warehouse") }
        findViewById<Button>(R.id.rv2_stock_fbs).setOnClickListener { setStockTarget("fbs") }
        findViewById<Button>(R.id.rv2_done_cta).setOnClickListener { loadBuffer(true) }
        findViewById<Button>(R.id.rv2_done_list).setOnClickListener { openList() }
        findViewById<Button>(R.id.rv2_lock_back).setOnClickListener { openList() }

        // A pending scan intent takes priority over everything else; the early return means
        // neither openDeal nor loadDeals runs on this start.
        if (PrefsReceivingScanIntentStore.hasPending(this)) {
            showPendingScan()
            return
        }
        // Zero is the default when the extra is absent, so any non-positive id falls back to the
        // deal list instead of opening a deal.
        val pendingDealId = intent.getIntExtra(EXTRA_DEAL_ID, 0)
        if (pendingDealId > 0) openDeal(pendingDealId) else loadDeals()
    }

    companion object {
        private const val EXTRA_DEAL_ID = "dealId"

        /**
         * Callers should pass a positive deal id; otherwise the screen opens the deal list.
         */
        fun intent(activity: Activity, dealId: Int): Intent =
            Intent(activity, ReceivingV2Activity::class.java).putExtra(EXTRA_DEAL_ID, dealId)
    }

}
