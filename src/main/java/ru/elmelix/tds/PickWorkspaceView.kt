/*
 * Renders a picking order as a progress bar, a status label, a card for the next line to pick and
 * an optional full list of lines in route order. The last rendered order is kept, so the show-all
 * button can redraw it with the list expanded or collapsed without the caller. Each card's
 * other-places callback is bound to that card's own line.
 */
package ru.elmelix.tds

import android.app.Activity
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import ru.elmelix.tds.core.PickOrder
import ru.elmelix.tds.core.PickOrderLine
import ru.elmelix.tds.core.PickRoute
import ru.elmelix.tds.core.PickWorkspace

/** Карточный ход сборки. */
class PickWorkspaceView(
    private val activity: Activity,
    private val baseUrl: String? = null,
    private val token: String? = null,
    private val onOtherPlaces: ((PickOrderLine) -> Unit)? = null,
) {
    /**
     * Stays null until the first render, so pressing show-all before then only flips expanded.
     */
    private var current: PickOrder? = null
    private var expanded = false

    init {
        activity.findViewById<Button>(R.id.showAll).setOnClickListener {
            expanded = !expanded
            current?.let(::render)
        }
    }

    fun render(order: PickOrder) {
        current = order
        val progress = activity.findViewById<ProgressBar>(R.id.progress)
        // For an order with zero required, coerceAtLeast keeps the bar's max at 1.
        progress.max = order.required.coerceAtLeast(1)
        progress.progress = order.picked
        progress.contentDescription = "Собрано ${order.picked} из ${order.required}"
        val next = PickWorkspace.next(order)
        activity.findViewById<TextView>(R.id.nextLabel).text = when {
            // Sums remaining over actionable lines only, so actionable lines with 2 and 3
            // remaining show "осталось 5 шт".
            next != null -> "Следующий товар · осталось ${order.lines.filter { PickWorkspace.actionable(it) }.sumOf { it.remaining }} шт"
            // Reached only when there is no next line: the order counts as done when picked
            // reaches a nonzero required, and every other case, including zero required, asks for
            // a check.
            order.picked >= order.required && order.required > 0 -> "Заказ собран · переходите к следующему"
            else -> "Нужна проверка · смотрите состав заказа"
        }
        val holder = activity.findViewById<LinearLayout>(R.id.nextProduct)
        // Cleared on every render so that the previous card disappears when next is null.
        holder.removeAllViews()
        next?.let { line ->
            holder.addView(
                ProductCard.create(
                    activity, line, baseUrl, token,
                    compact = false,
                    onOtherPlaces = onOtherPlaces?.let { handler -> { handler(line) } },
                ),
            )
        }
        activity.findViewById<Button>(R.id.showAll).text =
            "${if (expanded) "Скрыть состав" else "Весь состав"} · ${order.lines.size} поз."
        val linesWrap = activity.findViewById<LinearLayout>(R.id.lines)
        // Rebuilt on every render, and a collapsed state hides the container and adds no cards.
        linesWrap.removeAllViews()
        linesWrap.visibility = if (expanded) View.VISIBLE else View.GONE
        if (expanded) {
            PickRoute.lines(order.lines).forEach { line ->
                linesWrap.addView(
                    ProductCard.create(
                        activity, line, baseUrl, token,
                        onOtherPlaces = onOtherPlaces?.let { handler -> { handler(line) } },
                    ),
                )
            }
        }
    }
}
