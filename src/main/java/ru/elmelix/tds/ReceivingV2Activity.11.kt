package ru.elmelix.tds

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.text.InputType
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.concurrent.thread
import ru.elmelix.tds.core.MarkingExportResult
import ru.elmelix.tds.core.ReceivingContainer
import ru.elmelix.tds.core.ReceivingMarkingBoard
import ru.elmelix.tds.core.ReceivingV2Board
import ru.elmelix.tds.core.ReceivingWorkspace
import ru.elmelix.tds.core.TenantAddress

class ReceivingV2Activity : TdsActivity() {

    companion object {
        fun intent(activity: Activity, dealId: Int): Intent =
            Intent(activity, ReceivingV2Activity::class.java).putExtra("dealId", dealId)
    }

    private var dealId = 0

    private var workspace: ReceivingWorkspace? = null
    private var pane = ReceivingV2Board.Pane.DEALS
    private var containers: List<ReceivingContainer> = emptyList()

    private var volume = ReceivingV2Board.Volume.PALLET
    private var qtyMode = ReceivingV2Board.QtyMode.ONE
    private var scanStep = 1
    private var arbitraryScanStep = false

    private var currentBarcode = ""
    private var placeBarcode = ""
    private var stockTarget = "warehouse"

    private lateinit var result: TextView
    private var pendingExport: MarkingExportResult? = null

    private fun writeMarkingExport(uri: Uri) {
        // The export is taken and cleared before writing, so a repeated result for the same export
        // writes nothing, and a failed write cannot be retried with the same bytes.
        val export = pendingExport ?: return
        pendingExport = null
        var ok = false
        try {
            // If no stream can be opened, the block never runs, ok stays false and the failure
            // message is shown.
            contentResolver.openOutputStream(uri)?.use { output ->
                output.write(export.bytes)
                ok = true
            }
        } catch (_: Throwable) {
            ok = false
        }
        markingMessage(
            if (ok) "Файл выгружен: коды этой приёмки, по одному в строке."
            else ReceivingMarkingBoard.exportFailed(0),
            warning = !ok,
        )
    }

    private fun setVolumeButtons() {
        val pallet = findViewById<Button>(R.id.rv2_volume_pallet)
        val box = findViewById<Button>(R.id.rv2_volume_box)
        val isPallet = volume == ReceivingV2Board.Volume.PALLET
        pallet.background = getDrawable(if (isPallet) R.drawable.tds_primary else R.drawable.tds_button)
        box.background = getDrawable(if (isPallet) R.drawable.tds_button else R.drawable.tds_primary)
    }

    private fun setQtyButtons() {
        val one = findViewById<Button>(R.id.rv2_qty_one)
        val ask = findViewById<Button>(R.id.rv2_qty_ask)
        val isOne = qtyMode == ReceivingV2Board.QtyMode.ONE
        one.background = getDrawable(if (isOne) R.drawable.tds_primary else R.drawable.tds_button)
        ask.background = getDrawable(if (isOne) R.drawable.tds_button else R.drawable.tds_primary)
        // Step buttons apply only when each scan counts a fixed number, so the row is hidden in
        // the asking mode.
        findViewById<LinearLayout>(R.id.rv2_steps_row).visibility = if (isOne) View.VISIBLE else View.GONE
        findViewById<TextView>(R.id.rv2_items_hint)
            .text = ReceivingV2Board.itemHint(qtyMode, scanStep)
        showCustomStep()
    }

    private fun setQtyMode(next: ReceivingV2Board.QtyMode) {
        qtyMode = next
        setQtyButtons()
    }

    private fun setStep(next: Int) {
        // A step outside SCAN_STEPS is ignored unless the custom-step feature is on. The buttons
        // are still repainted from the unchanged scanStep.
        if (next in ReceivingV2Board.SCAN_STEPS || arbitraryScanStep) scanStep = next
        setQtyButtons()
        listOf(
            R.id.rv2_step_1 to 1,
            R.id.rv2_step_5 to 5,
            R.id.rv2_step_10 to 10,
        ).forEach { (id, step) ->
            findViewById<Button>(id).background =
                getDrawable(if (step == scanStep) R.drawable.tds_primary else R.drawable.tds_button)
        }
        val custom = ReceivingV2Board.isCustomScanStep(scanStep)
        val field = findViewById<EditText>(R.id.rv2_step_custom)
        field.setBackgroundResource(if (custom) R.drawable.tds_primary else R.drawable.tds_button)
        // The field is rewritten only when its trimmed text differs from the step, so " 7 " is
        // left as typed when the step is 7.
        if (custom && field.text.trim().toString() != scanStep.toString()) {
            field.setText(scanStep.toString())
        }
    }

    // Поле «свои штуки за скан». Показывается только вкладу с такой фичей.
    private fun configureCustomStep() {
        val field = findViewById<EditText>(R.id.rv2_step_custom)
        findViewById<TextView>(R.id.rv2_step_custom_label).text =
            "штук за скан"
        findViewById<Button>(R.id.rv2_step_custom_apply).text =
            "ОК"
        field.hint = "штук за скан"
        // A minus sign can be typed. Whether the value is accepted depends on the ok flag of the
        // parsed result.
        field.inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_SIGNED
        field.setOnEditorActionListener { _, _, _ ->
            applyCustomStep()
            true
        }
        findViewById<Button>(R.id.rv2_step_custom_apply).setOnClickListener {
            applyCustomStep()
        }
        showCustomStep()
    }

    private fun applyCustomStep() {
        // The editor action can fire while the feature is off, so this check keeps scanStep
        // unchanged.
        if (!arbitraryScanStep) {
            ScanFeedback.show(
                this,
                result,
                "Своё число штук за скан этому кабинету не подключено",
                error = true,
            )
            return
        }
        val field = findViewById<EditText>(R.id.rv2_step_custom)
        val parsed = ReceivingV2Board.scanStepFrom(field.text.toString())
        if (!parsed.ok) {
            ScanFeedback.show(this, result, parsed.error, error = true)
            return
        }
        setStep(parsed.step)
        ScanFeedback.show(
            this,
            result,
            ReceivingV2Board.scanStepLabel(parsed.step),
            ok = true,
        )
        ScanFeedback.focus(this)
    }

    private fun showCustomStep() {
        findViewById<LinearLayout>(R.id.rv2_step_custom_row).visibility =
            if (arbitraryScanStep && qtyMode == ReceivingV2Board.QtyMode.ONE) View.VISIBLE else View.GONE
    }

    private fun loadCustomStepFeature(address: TenantAddress, signedToken: String) {
        thread {
            // Any failure of the feature check counts as the feature being off.
            val allowed = runCatching {
                client.arbitraryScanStepEnabled(address, signedToken)
            }.getOrDefault(false)
            // The flag and the step are changed only on the UI thread, where the views are also
            // updated.
            runOnUiThread {
                arbitraryScanStep = allowed
                // Без фичи свой шаг недопустим: возвращаемся к шагу 1.
                if (!allowed) scanStep = 1
                // This repaints the step buttons and, through setQtyButtons, shows or hides the
                // custom-step row.
                setStep(scanStep)
            }
        }
    }

    // Куда попадёт весь товар по сделке.
    private fun setStockTarget(target: String) {
        // Any value other than "fbs", including an empty string, falls back to "warehouse".
        stockTarget = if (target == "fbs") "fbs"
            else "warehouse"
        val fbs = stockTarget == "fbs"
        findViewById<Button>(R.id.rv2_stock_warehouse).background =
            getDrawable(if (fbs) R.drawable.tds_button else R.drawable.tds_primary)
        findViewById<Button>(R.id.rv2_stock_fbs).background =
            getDrawable(if (fbs) R.drawable.tds_primary else R.drawable.tds_button)
        findViewById<TextView>(R.id.rv2_stock_hint).text =
            if (fbs) "Весь принятый товар сразу попадёт на склад ФБС и начнёт продаваться на маркетплейсе. Передумаете — вернёте его на основной склад на экране остатков."
            else "Товар просто ляжет на склад. Продавать его на маркетплейсе можно будет позже, с экрана остатков."
    }

    private fun renderHeader() {
        val active = workspace
        val phase = findViewById<TextView>(R.id.rv2_phase)
        val badge = ReceivingV2Board.badge(pane)
        phase.visibility = if (badge.isBlank()) View.GONE else View.VISIBLE
        phase.text = badge

        findViewById<TextView>(R.id.rv2_deal).text =
            if (dealId > 0) ReceivingV2Board.dealNumber(dealId) else ""
        findViewById<TextView>(R.id.rv2_title).text =
            active?.let { ReceivingV2Board.dealTitle(it.clientName) }
                ?: "Рабочее место приёмки"

        // Containers holding 3 and 5 items show 8.
        val items = containers.sumOf { it.totalQty }
        findViewById<TextView>(R.id.rv2_prog_items).text = ReceivingV2Board.progressItems(items)
        findViewById<TextView>(R.id.rv2_prog_pallets).text =
            ReceivingV2Board.progressPallets(containers.size)
        findViewById<TextView>(R.id.rv2_prog_current).text =
            ReceivingV2Board.progressCurrent(
                if (placeBarcode.isBlank()) currentBarcode else placeBarcode,
            )
        ReceivingV2Cards.steps(this, findViewById(R.id.rv2_steps), pane)
        findViewById<TextView>(R.id.rv2_prompt).text = prompt()
        findViewById<TextView>(R.id.rv2_scan_hint).text = scanHint()
    }

}
