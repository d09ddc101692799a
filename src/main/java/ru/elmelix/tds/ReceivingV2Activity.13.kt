package ru.elmelix.tds

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.TextView
import kotlin.concurrent.thread
import ru.elmelix.tds.core.ReceivingContainer
import ru.elmelix.tds.core.ReceivingPlacementMode
import ru.elmelix.tds.core.ReceivingScanSummary
import ru.elmelix.tds.core.ReceivingV2Board
import ru.elmelix.tds.core.ReceivingWorkspace
import ru.elmelix.tds.core.TenantAddress

class ReceivingV2Activity : TdsActivity() {
    private lateinit var session: Session
    private var dealId = 0
    private var pane = ReceivingV2Board.Pane.DEALS

    private var containers: List<ReceivingContainer> = emptyList()

    private var instructionHidden = false

    private lateinit var result: TextView

    private var workspace: ReceivingWorkspace? = null

    private fun bindPlacementMode() {
        val mode = workspace?.placementMode ?: ReceivingPlacementMode()
        val head = findViewById<TextView>(R.id.rv2_placement_mode)
        val instruction = findViewById<TextView>(R.id.rv2_placement_instruction)
        val toggle = findViewById<Button>(R.id.rv2_placement_instruction_toggle)
        // An unknown mode hides the header, instruction and toggle, and returns before the switch
        // button is bound.
        if (!mode.known) {
            head.visibility = View.GONE
            instruction.visibility = View.GONE
            toggle.visibility = View.GONE
            return
        }
        head.visibility = View.VISIBLE
        // Blank parts are dropped so the joined line gets no stray spaces.
        head.text = listOf(
            ReceivingV2Board.placementModeLine(mode),
            if (mode.buffer)
                "Ячейка не спрашивается: пикните короб и товары — короб встанет в буферную зону."
            else
                "Принятое сразу едет в ячейку: её спросят у каждого короба."
        ).filter { it.isNotBlank() }.joinToString(" ")

        instruction.text =
            "стандартно всё упаковывается сначала в буферную зону — сканируете короб, сканируете " +
                "товар, короба становятся в буфер; хотите сразу в ячейку — приёмка должна быть " +
                "другая либо выберите режим приёмки в настройках"
        instruction.visibility = if (instructionHidden) View.GONE else View.VISIBLE
        toggle.visibility = View.VISIBLE
        toggle.text =
            if (instructionHidden) "Показать инструкцию приёмки" else "Скрыть инструкцию"
        // Rebinding redraws the whole block. setOnClickListener replaces the earlier listener, so
        // repeated binds do not stack handlers.
        toggle.setOnClickListener {
            // Видимость инструкции переключается и сохраняется в настройках.
            instructionHidden = !instructionHidden
            ReceivingInstructionPreference.write(this, instructionHidden)
            bindPlacementMode()
        }

        val switch = findViewById<Button>(R.id.rv2_placement_switch)
        switch.visibility = if (mode.switchable) View.VISIBLE else View.GONE
        switch.text = ReceivingV2Board.placementSwitchLabel(mode)
        switch.setOnClickListener { confirmPlacementSwitch(mode) }
    }

    // Смена режима приёмки — только с подтверждением.
    private fun confirmPlacementSwitch(mode: ReceivingPlacementMode) {
        AlertDialog.Builder(this)
            .setTitle("Переключить режим приёмки?")
            .setMessage(ReceivingV2Board.placementSwitchQuestion(mode))
            .setPositiveButton("Переключить") { _, _ -> performPlacementSwitch(mode) }
            .setNegativeButton("Отмена", null)
            .show()
    }

    // Запрос идёт в фоне; режим из ответа сервера сразу применяется к экрану.
    private fun performPlacementSwitch(mode: ReceivingPlacementMode) {
        // Without a tenant or access token, nothing is sent and no message is shown.
        val targetTenant = getTenant() ?: return
        val token = session.accessToken ?: return
        // Целевой режим — противоположный текущему.
        val target = if (mode.buffer) "cell" else "buffer"
        // The network call runs on a worker thread, and any exception becomes a null result. All
        // view changes happen afterwards in runOnUiThread.
        thread {
            val updated = runCatching {
                getClient().switchPlacementMode(targetTenant, token, dealId, target)
            }.getOrNull()
            runOnUiThread {
                if (updated == null) {
                    ScanFeedback.show(this, result,
                        "Не удалось переключить режим приёмки. Проверьте связь и повторите.")
                    return@runOnUiThread
                }
                // With no workspace loaded, this stays null and only the message below reflects
                // the switch. The new mode is built from the mode the dialog was opened with plus
                // the server reply.
                workspace = workspace?.copy(
                    placementMode = ReceivingV2Board.placementModeAfterSwitch(mode, updated))
                bindPlacementMode()
                renderPanes()
                ScanFeedback.show(this, result, ReceivingV2Board.placementSwitchedMessage(updated), true)
            }
        }
    }

    /**
     * A missing workspace or mode counts as not buffer mode.
     */
    private fun bufferMode(): Boolean = workspace?.placementMode?.buffer == true

    private fun renderDone() {
        val screen = ReceivingV2Board.doneScreen(containers)
        findViewById<TextView>(R.id.rv2_done_title).text = screen.title
        findViewById<TextView>(R.id.rv2_done_sub).text = screen.subtitle
        // Only the BUFFER result is shown in the warning colour; every other kind uses the success
        // colour.
        findViewById<TextView>(R.id.rv2_done_title).setTextColor(
            getColor(
                if (screen.kind == ReceivingV2Board.DoneKind.BUFFER) R.color.tds_warning
                else R.color.tds_success,
            ),
        )
        // В буферном режиме к итогу добавляется подсказка о размещении коробов.
        val lines = if (bufferMode())
            screen.lines + "Короба в буферной зоне: разложите их по ячейкам в разделе «Размещение»."
        else
            screen.lines
        ReceivingV2Cards.doneLines(this, findViewById(R.id.rv2_done_lines), lines)
        val cta = findViewById<Button>(R.id.rv2_done_cta)
        // A blank call-to-action hides the button, though its text is still set.
        cta.visibility = if (screen.cta.isBlank()) View.GONE else View.VISIBLE
        cta.text = screen.cta
    }

    private fun renderLock(summary: ReceivingScanSummary?) {
        // Missing workspace or summary falls back to empty strings.
        findViewById<TextView>(R.id.rv2_lock_client).text = workspace?.clientName ?: ""
        findViewById<TextView>(R.id.rv2_lock_when).text =
            ReceivingV2Board.manualLockWhen(summary?.manualConfirmedAt ?: "")
    }

    // Внутри поставки «назад» возвращает к списку, кроме экранов списка и готовности.
    override fun onBackPressed() {
        // dealId stays 0 until a deal is opened, so with no deal "back" always leaves the screen.
        if (dealId > 0 && pane != ReceivingV2Board.Pane.DEALS && pane != ReceivingV2Board.Pane.DONE) {
            openList()
            return
        }
        super.onBackPressed()
    }

    companion object {
        private const val EXTRA_DEAL_ID = "dealId"

        fun intent(activity: Activity, dealId: Int): Intent =
            Intent(activity, ReceivingV2Activity::class.java)
                .putExtra(EXTRA_DEAL_ID, dealId)
    }
}
