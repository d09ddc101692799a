/*
 * Fills the field with a fixed code, analyzes it with a one-entry key log via ScanCheck.analyze,
 * and shows the report in the result views.
 */
package ru.elmelix.tds

import android.widget.EditText
import android.widget.TextView

import ru.elmelix.tds.core.ScanCheck

/** Демо: анализ скана без Enter и показ отчёта. */
class DemoScanCheck(private val buffer: EditText, private val activity: DesignPreviewActivity) : () -> Unit {
    override fun invoke() {
        // The field shows the same code that is passed to analyze as raw.
        buffer.setText("DEMO-002")
        // Fixed inputs: one key event is logged.
        val check = ScanCheck.analyze(
            raw = "DEMO-002",
            keyLog = listOf("✗ key=\"F8\" code=\"\" keyCode=119"),
        )
        activity.findViewById<android.view.View>(R.id.ts_result).visibility = android.view.View.VISIBLE
        DesignPreviewActivity.showText(activity, R.id.ts_result_title, check.title)
        DesignPreviewActivity.showText(activity, R.id.ts_result_text, check.text)
        DesignPreviewActivity.showText(activity, R.id.ts_result_metrics, check.metrics)
        DesignPreviewActivity.showText(activity, R.id.ts_fields, check.fields)
        // The key log is set directly on the TextView rather than through showText, then made
        // visible.
        activity.findViewById<TextView>(R.id.ts_keylog).text = check.keyLog
        activity.findViewById<TextView>(R.id.ts_keylog).visibility = android.view.View.VISIBLE
    }
}
