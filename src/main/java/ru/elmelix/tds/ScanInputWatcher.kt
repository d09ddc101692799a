/*
 * Forwards the field's full text to the scan detector after every edit.
 */
package ru.elmelix.tds

import android.text.Editable
import android.text.TextWatcher

import ru.elmelix.tds.core.ScanBurstDetector

/** Передаёт текст поля детектору скана. */
class ScanInputWatcher(private val scan: ScanBurstDetector) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
    /**
     * A null Editable is passed on as an empty string.
     */
    override fun afterTextChanged(s: Editable?) { scan.onInput(s?.toString().orEmpty()) }
}
