package ru.elmelix.tds

import android.app.AlertDialog
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import ru.elmelix.tds.core.ReceivingScreen
import ru.elmelix.tds.core.ScanBurstDetector

class DesignPreviewActivity : TdsActivity() {
    private var screen = "home"
    private var detector: ScanBurstDetector? = null

    private fun showText(id: Int, value: String) { findViewById<TextView>(id)?.text = value }

    private fun showButton(id: Int, action: () -> Unit) { findViewById<Button>(id)?.setOnClickListener { action() } }

    // Explains that the preview runs on demo data
    private fun showExplain() {
        AlertDialog.Builder(this).setTitle("Пример интерфейса")
            .setMessage("Учебные данные. Для работы с товарами откройте свой кабинет.")
            .setPositiveButton("Понятно", null).show()
    }

    private fun showReceivingFinish() {
        // Demo discrepancy rows: the last number is the third minus the second, 1 − 2 = −1 for the
        // shortage and 3 − 1 = 2 for the surplus.
        ReceivingScreenCards.bindFinish(
            this,
            findViewById<TextView>(R.id.receiving_finish_title),
            findViewById<TextView>(R.id.receiving_finish_note),
            findViewById<LinearLayout>(R.id.receiving_finish_tiles),
            findViewById<LinearLayout>(R.id.receiving_finish_discrepancies),
            findViewById<Button>(R.id.receiving_finish_back),
            ReceivingScreen.Finish(
                "receiving",
                24,
                6,
                2,
                2,
                26,
                24,
                listOf(
                    ReceivingScreen.Discrepancy("Кроссовки", "SN-204", "4625010283425", "shortage", 2, 1, -1),
                    ReceivingScreen.Discrepancy("Набор полотенец", "TW-302", "DEMO-003", "surplus", 1, 3, 2),
                ),
            ),
        )
        // The finish card replaces the work area and bottom bar, so it becomes visible only after
        // its contents are bound.
        findViewById<View>(R.id.receiving_work).visibility = View.GONE
        findViewById<View>(R.id.receiving_bottom).visibility = View.GONE
        findViewById<View>(R.id.receiving_finish_card).visibility = View.VISIBLE
    }

    override fun onBackPressed() {
        // On any screen but home, Back returns to home instead of closing the activity.
        if (screen == "home") super.onBackPressed() else show("home")
    }

    /**
     * The detector may never have been created; it is released before the activity is torn down.
     */
    override fun onDestroy() { detector?.destroy(); super.onDestroy() }
}
