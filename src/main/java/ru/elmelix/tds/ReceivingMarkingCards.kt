package ru.elmelix.tds

import android.app.Activity
import android.graphics.Typeface
import android.view.Gravity
import android.view.View
import android.widget.CheckBox
import android.widget.LinearLayout

import ru.elmelix.tds.core.MarkingCode
import ru.elmelix.tds.core.MarkingRow
import ru.elmelix.tds.core.ReceivingMarkingBoard

/** Строки раздела «Честный знак» экрана приёмки; тексты — из [ReceivingMarkingBoard]. */
object ReceivingMarkingCards {

    /**
     * Строка товара в колонках «Принято · Кодов · В списке · Осталось» и флажок «Без ЧЗ». Флажок
     * только сообщает выбор через [onExcluded]; на сервер он уходит при сохранении режима.
     */
    fun row(
        activity: Activity,
        row: MarkingRow,
        checkboxEnabled: Boolean,
        onExcluded: (productId: Int, excluded: Boolean) -> Unit,
    ): View = LinearLayout(activity).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        setPadding(0, ReceivingV2Cards.dp(activity, 6), 0, ReceivingV2Cards.dp(activity, 6))
        addView(LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
            addView(
                ReceivingV2Cards.text(
                    activity,
                    if (row.excluded) ReceivingMarkingBoard.excludedLabel(row.name) else row.name,
                    14f,
                    if (row.excluded) R.color.tds_muted else R.color.tds_text,
                ),
            )
            addView(
                ReceivingV2Cards.text(
                    activity,
                    listOf(row.quantity, row.scanned, row.expected, row.remaining).joinToString("   "),
                    13f,
                    if (row.remaining > 0) R.color.tds_warning else R.color.tds_muted,
                ).apply { typeface = Typeface.MONOSPACE },
            )
        })
        addView(CheckBox(activity).apply {
            text = ReceivingMarkingBoard.COL_EXCLUDED
            isChecked = row.excluded
            isEnabled = checkboxEnabled
            setOnCheckedChangeListener { _, checked -> onExcluded(row.productId, checked) }
        })
    }

    /** Ответ сервисов по одному коду. */
    fun codeRow(activity: Activity, code: MarkingCode): View =
        ReceivingV2Cards.text(activity, ReceivingMarkingBoard.codeLine(code), 12f, R.color.tds_text).apply {
            setPadding(0, ReceivingV2Cards.dp(activity, 3), 0, ReceivingV2Cards.dp(activity, 3))
        }
}
