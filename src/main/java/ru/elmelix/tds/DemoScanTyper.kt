/*
 * Simulates scanner input by appending a fixed code to the field one character at a time on the
 * main looper.
 */
package ru.elmelix.tds

import android.os.Handler
import android.os.Looper
import android.widget.EditText

import ru.elmelix.tds.core.ScanBurstDetector

/** Демо: вводит код в EditText по одному символу с шагом 8 мс. */
class DemoScanTyper(private val buffer: EditText, private val scan: ScanBurstDetector) : () -> Unit {
    override fun invoke() {
        buffer.setText("")
        scan.reset()
        val h = Handler(Looper.getMainLooper())
        val code = "DEMO-001"
        // Each delay counts from now, so the 8 characters of DEMO-001 land at 0, 8, …, 56 ms.
        for ((i, _) in code.withIndex()) h.postDelayed({ typeChar(buffer, code, i) }, i * 8L)
    }
    private fun typeChar(buffer: EditText, code: String, i: Int) { buffer.append(code[i].toString()) }
}
