package ru.elmelix.tds

import android.widget.EditText

/** Демо: очищает поле ввода и сообщает об этом. */
class ClearField(private val buffer: EditText, private val activity: DesignPreviewActivity) : () -> Unit {
    /**
     * The message is shown even if the field was already empty.
     */
    override fun invoke() { buffer.setText(""); DesignPreviewActivity.showText(activity, R.id.result, "Поле очищено") }
}
