/*
 * Fills the packing screen's focus cards from a PackingView and related core objects. Each bind
 * method takes views and a model, sets texts from PackingBoard's line builders, and hides a field
 * whose line is empty, or the whole block when its model is null. Two bindings keep state in a
 * container's view tag. The order photo stores a PhotoBinding, so a repeat bind with the same
 * session, order, URL and base skips rebuilding, and old zoom dialogs can tell they are outdated.
 * The compact history stores a HistoryBinding, so identical input skips redrawing. History rows
 * and cards are built in code with the dp and label helpers.
 */
package ru.elmelix.tds

import android.app.Activity
import android.app.Dialog
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.util.Base64
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import ru.elmelix.tds.core.PackingBoard
import ru.elmelix.tds.core.PackingHandover
import ru.elmelix.tds.core.PackingHistoryRecord
import ru.elmelix.tds.core.PackingLabel
import ru.elmelix.tds.core.PackingPacked
import ru.elmelix.tds.core.PackingQueue
import ru.elmelix.tds.core.PackingView

/**
 * View-слой фокусных карточек упаковки: заказ, маркировка, этикетка, очередь,
 * «мой заказ», «упакован», история. Большую часть строк собирает
 * `ru.elmelix.tds.core.PackingBoard`; здесь они раскладываются по View.
 */
object PackingCards {

    /** Сколько упаковок показывает краткая история. */
    private const val HISTORY_LIMIT = 6

    /**
     * Заполняет карточку заказа вместе со складскими полями (поставка, корзина,
     * короб). Пустое поле схлопывается вместе со строкой.
     */
    fun bindOrder(
        activity: Activity, root: View, number: TextView, name: TextView,
        article: TextView, seller: TextView, deadline: TextView, supply: TextView,
        basket: TextView, box: TextView, view: PackingView,
        baseUrl: String? = null, token: String? = null, canShowPhoto: () -> Boolean = { true }
    ) {
        // The photo is bound before the null check below, so a view without an order still reaches
        // bindPhoto. bindPhoto then clears the previous photo and any open zoom dialog.
        bindPhoto(activity, root, view, baseUrl, token, canShowPhoto)
        val order = view.order
        // The details section is looked up from the whole view hierarchy rather than from root.
        // The safe call leaves layouts without that section untouched.
        root.rootView.findViewById<View?>(R.id.packing_order_details)?.visibility =
            if (order == null) View.GONE else View.VISIBLE
        if (order == null) { root.visibility = View.GONE; return }
        root.visibility = View.VISIBLE
        number.text = PackingBoard.orderNumberLine(order)
        name.text = PackingBoard.orderTitle(order)
        name.contentDescription = name.text
        article.text = PackingBoard.orderArticleLine(order)
        // The article and seller lines collapse when PackingBoard returns a blank string, for
        // example for an order with no seller article.
        article.visibility = if (article.text.isBlank()) View.GONE else View.VISIBLE
        seller.text = PackingBoard.orderSellerArticleLine(order)
        seller.visibility = if (seller.text.isBlank()) View.GONE else View.VISIBLE
        val deadlineLine = PackingBoard.deadlineLine(order)
        // Visibility follows whether PackingBoard's deadline line is empty, but the text shown is
        // rebuilt here from the trimmed deadline label with a fixed prefix. A label " X " becomes
        // "До отгрузки: X".
        deadline.visibility = if (deadlineLine.isEmpty()) View.GONE else View.VISIBLE
        deadline.text = if (deadlineLine.isBlank()) "" else listOf("До отгрузки:", order.deadline.label.trim()).joinToString(" ")

        // Warehouse and basket lines keep their current visibility; only the box hint hides when
        // its line is empty.
        supply.text = PackingBoard.supplyWarehouseLine(view.supplyWarehouse)
        basket.text = PackingBoard.supplyBasketLine(view.supplyBasket)
        val boxText = PackingBoard.boxHintLine(view.boxHint)
        box.visibility = if (boxText.isNotEmpty()) View.VISIBLE else View.GONE
        box.text = boxText
    }

    /**
     * Снимает текущую привязку фото: закрывает открытый диалог увеличения
     * и убирает картинку из контейнера.
     */
    fun clearOrderPhoto(root: View) {
        // Without the photo frame in this layout there is nothing to clear.
        val container = root.findViewById<FrameLayout?>(R.id.packing_order_photo) ?: return
        val binding = container.tag as? PhotoBinding
        // The tag is dropped before dismissing, so the dismiss listener from bindPhoto sees that
        // its binding is no longer current and does not return focus to scanning. It still clears
        // binding.dialog, because that reference matches.
        container.tag = null
        binding?.dialog?.dismiss()
        container.removeAllViews()
    }

    /**
     * Показывает фото заказа. Привязка запоминает сессию, заказ, URL и адрес
     * хоста, поэтому то же фото повторно не перерисовывается, а устаревший
     * диалог не трогает более новую привязку.
     */
    private fun bindPhoto(
        activity: Activity, root: View, view: PackingView, baseUrl: String?,
        token: String?, canShow: () -> Boolean
    ) {
        val container = root.findViewById<FrameLayout?>(R.id.packing_order_photo) ?: return
        val order = view.order
        // Hiding the photo when canShow() is false also closes an open zoom dialog through
        // clearOrderPhoto.
        if (order == null || !canShow()) { clearOrderPhoto(root); return }
        val identity = PhotoIdentity(view.sessionId, order.id, order.imageUrl, baseUrl)
        val current = container.tag as? PhotoBinding
        // Reuse needs both an equal identity and exactly one child, so a frame emptied elsewhere
        // is rebuilt even when the identity matches.
        if (current?.identity == identity && container.childCount == 1) return
        clearOrderPhoto(root)
        val image = ImageView(activity)
        image.scaleType = ImageView.ScaleType.FIT_CENTER
        // A blank URL still gets an ImageView, but it is not clickable and is described as missing
        // for accessibility.
        image.contentDescription = if (order.imageUrl.isBlank()) "Фото товара отсутствует"
            else "Увеличить фото: ${order.productName}"
        image.isClickable = order.imageUrl.isNotBlank()
        val binding = PhotoBinding(identity, image)
        // The tag is set before the listeners, so each handler can compare container.tag by
        // reference with its own binding. A later bind or clear replaces the tag and turns these
        // handlers into no-ops.
        container.tag = binding
        if (image.isClickable) image.setOnClickListener {
            // The tap is ignored once the activity is destroyed, once the binding has been
            // replaced, or when canShow() now returns false.
            if (activity.isDestroyed || container.tag !== binding || !canShow()) return@setOnClickListener
            // One zoom dialog per binding: a previous one is dismissed before a new one opens.
            binding.dialog?.dismiss()
            val dialog = PhotoZoom.show(activity, order.imageUrl, baseUrl, token, order.productName)
            // PhotoZoom.show may return null; then no listener is set and binding.dialog becomes
            // null.
            dialog?.setOnDismissListener {
                // Focus goes back to scanning only when the dismissed dialog still belongs to the
                // live binding and showing is allowed.
                if (!activity.isDestroyed && container.tag === binding && canShow()) ScanFeedback.focus(activity)
                // The identity check keeps a late dismiss of an older dialog from wiping the
                // reference to a newer one opened after it.
                if (binding.dialog === dialog) binding.dialog = null
            }
            binding.dialog = dialog
        }
        // The image fills the photo frame.
        container.addView(image, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        // Loading starts after the view is attached and tagged, with the same base URL and token
        // that the zoom dialog uses.
        ProductImages.load(activity, image, order.imageUrl, baseUrl, token)
    }

    /**
     * Карточка отказа: причина, примечание и «что делать». Примечание и
     * подсказку готовит `ru.elmelix.tds.core.PackingBoard`; если все три строки
     * пусты, причина скрыта.
     */
    fun bindRefusal(
        reason: TextView, note: TextView, todoTitle: TextView, todo: TextView,
        message: String, noteText: String, todoText: String
    ) {
        val any = message.isNotEmpty() || noteText.isNotEmpty() || todoText.isNotEmpty()
        reason.visibility = if (message.isEmpty()) View.GONE else View.VISIBLE
        reason.text = message
        val visibleNote = PackingBoard.refusalNote(noteText)
        note.visibility = if (visibleNote.isEmpty()) View.GONE else View.VISIBLE
        note.text = visibleNote
        val visibleTodo = PackingBoard.refusalWhatToDo(todoText)
        // The "what to do" title and body share one condition, so the title never shows without
        // its text.
        todoTitle.visibility = if (visibleTodo.isEmpty()) View.GONE else View.VISIBLE
        todo.visibility = if (visibleTodo.isEmpty()) View.GONE else View.VISIBLE
        todo.text = visibleTodo
        if (!any) reason.visibility = View.GONE
    }
    /**
     * Блок ЧЗ: подсказка, кнопка запроса марки и кнопка продолжения без марки.
     * Строку состояния выставляет отдельно [bindMarkingStatus].
     */
    fun bindMarking(block: View, hint: TextView, open: Button, skip: Button, view: PackingView) {
        val line = PackingBoard.markingHint(view.marking)
        val canAsk = PackingBoard.canAskMark(view)
        val canSkip = canContinueWithoutMark(view)
        // The block appears only when it is relevant and has something to show. Relevant means
        // awaiting a mark, a mark can be requested, or one was captured. A captured mark with an
        // empty hint and neither button available leaves the block hidden.
        block.visibility = if ((view.state == PackingBoard.State.AWAIT_MARKING || canAsk || view.marking.captured) &&
            (line.isNotEmpty() || canAsk || canSkip)) View.VISIBLE else View.GONE
        hint.visibility = if (line.isEmpty()) View.GONE else View.VISIBLE
        hint.text = line
        open.visibility = if (canAsk) View.VISIBLE else View.GONE
        skip.visibility = if (canSkip) View.VISIBLE else View.GONE
        // The skip label depends on whether marking is required: required reads as continuing
        // without ЧЗ, optional as printing the label with no mark.
        skip.text = if (view.marking.required) "Продолжить без ЧЗ" else "Марки нет — печатать этикетку"
    }

    /**
     * Статус ЧЗ: «ЧЗ принят» или «Ожидается скан ЧЗ»; в остальных случаях
     * строка скрыта.
     */
    fun bindMarkingStatus(status: TextView, view: PackingView?) {
        // A null view counts as neither captured nor awaiting, so the status line is hidden.
        val captured = view?.marking?.captured == true
        val awaiting = view?.state == PackingBoard.State.AWAIT_MARKING
        status.visibility = if (captured || awaiting) View.VISIBLE else View.GONE
        // Captured wins over awaiting when both hold.
        status.text = when { captured -> "ЧЗ принят"; awaiting -> "Ожидается скан ЧЗ"; else -> "" }
        // The colour is set on every call, so a hidden status still gets the warning colour.
        status.setTextColor(status.context.getColor(if (captured) R.color.tds_success else R.color.tds_warning))
    }

    /**
     * Кнопка «ЧЗ нет» для необязательной маркировки: видна, пока заказ не
     * завершён, этикетка не напечатана и пропуск марки разрешён.
     */
    fun bindOptionalMarkAction(button: Button, view: PackingView?): Boolean {
        // Shown only for optional marking. The skip button in bindMarking also covers the required
        // case.
        val visible = view != null && !view.terminal && !view.print.succeeded &&
            !view.marking.required && PackingBoard.canSkipMark(view)
        button.visibility = if (visible) View.VISIBLE else View.GONE
        button.text = "ЧЗ нет"
        button.contentDescription = "Марки нет — печатать этикетку"
        // The result tells the caller whether the action is available without reading the view
        // back.
        return visible
    }

    /**
     * Продолжение без КИЗ доступно только в ожидании марки, пока заказ не
     * завершён и этикетка не напечатана.
     */
    fun canContinueWithoutMark(view: PackingView): Boolean {
        // A terminal order, a printed label, or any state other than AWAIT_MARKING blocks
        // continuing.
        if (view.terminal || view.print.succeeded ||
            view.state != PackingBoard.State.AWAIT_MARKING) return false
        // Continuing is allowed when the board allows skipping the mark, or when the marking
        // itself can finish without a KIZ.
        return PackingBoard.canSkipMark(view) || view.marking.canFinishWithoutKiz
    }

    /**
     * Блок этикетки. [label] == null — блок скрыт. Растровая этикетка
     * (base64) показывается картинкой; иначе выводится текстовый статус.
     */
    fun bindLabel(panel: View, image: ImageView, pdf: TextView, label: PackingLabel?) {
        if (label == null) {
            panel.visibility = View.GONE
            image.visibility = View.GONE
            pdf.visibility = View.GONE
            return
        }
        panel.visibility = View.VISIBLE
        // Картинку показываем, только если base64 действительно декодируется в растр;
        // иначе уходим на текстовый статус.
        val bitmap: Bitmap? = if (label.isImage && label.data.isNotEmpty()) runCatching {
            val bytes = Base64.decode(label.data, Base64.DEFAULT)
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        }.getOrNull() else null
        if (bitmap != null) {
            image.setImageBitmap(bitmap)
            image.visibility = View.VISIBLE
            pdf.visibility = View.GONE
        } else {
            image.visibility = View.GONE
            pdf.visibility = View.VISIBLE
            // A PDF label gets its own message. Anything else that did not decode, including an
            // image label with empty data, is reported as not ready yet.
            pdf.text = if (label.isPdf)
                "Этикетка в формате PDF — печатается на рабочем месте"
            else "Файл этикетки ещё не готов"
        }
    }

    /** Сводные счётчики: значение и подпись заглавными буквами. */
    fun bindCounters(values: List<Pair<TextView, TextView>>, summary: List<PackingBoard.Cell>) {
        // Cells and view pairs are matched by index. Extra cells without views are skipped, and
        // views beyond the summary's length keep their previous text; three pairs and two cells
        // update only the first two pairs.
        summary.forEachIndexed { i, cell ->
            values.getOrNull(i)?.let { (value, label) ->
                value.text = cell.value.toString(); label.text = cell.label.uppercase()
            }
        }
    }

    /** Очередь ожидания. */
    fun bindQueue(block: View, line: TextView, meta: TextView, queue: PackingQueue?) {
        // A null queue hides the block and leaves its texts as they were.
        if (queue == null) { block.visibility = View.GONE; return }
        block.visibility = View.VISIBLE
        line.text = PackingBoard.queueLine(queue)
        val metaLine = PackingBoard.queueMetaLine(queue)
        meta.visibility = if (metaLine.isNotEmpty()) View.VISIBLE else View.GONE
        meta.text = metaLine
    }

    /** Блок передачи заказа с кнопкой «Этот заказ мой». */
    fun bindHandover(block: View, title: TextView, sub: TextView, button: Button, handover: PackingHandover?) {
        if (handover == null) { block.visibility = View.GONE; return }
        block.visibility = View.VISIBLE
        // Title and subtitle come from PackingBoard; the button label is fixed.
        title.text = PackingBoard.handoverTitle(handover)
        sub.text = PackingBoard.handoverSub(handover)
        button.text = "Этот заказ мой"
    }

    /** Плашка «Заказ упакован». */
    fun bindPacked(block: View, title: TextView, meta: TextView, packed: PackingPacked?) {
        if (packed == null) { block.visibility = View.GONE; return }
        block.visibility = View.VISIBLE
        title.text = "Заказ упакован"
        // The meta line combines order number and box hint through PackingBoard and hides when
        // empty.
        val metaLine = PackingBoard.historyMeta(packed.orderNumber, packed.boxHint)
        meta.visibility = if (metaLine.isNotEmpty()) View.VISIBLE else View.GONE
        meta.text = metaLine
    }

    /**
     * Компактная история упаковок: плоский список из первых 10 записей,
     * подробности раскрываются тапом по строке. Тот же набор записей и
     * уведомление повторно не перерисовываются.
     */
    fun bindHistory(
        activity: Activity, empty: TextView, container: LinearLayout,
        entries: List<PackingHistoryRecord>, notice: String = ""
    ) {
        // The signature holds only the first 10 entries plus the notice, and data-class equality
        // compares just those. A change after the tenth record does not trigger a redraw.
        val binding = HistoryBinding(entries.take(10), notice)
        if (container.tag == binding) return
        container.tag = binding
        container.removeAllViews()
        // A non-blank notice replaces the default empty text and is shown even when entries exist.
        empty.text = notice.ifBlank { "Пока нет подтверждённых упаковок на этом рабочем месте." }
        // The non-short-circuit or evaluates both sides; the message shows for an empty list or
        // for any notice.
        empty.visibility = if (entries.isEmpty() or notice.isNotBlank()) View.VISIBLE else View.GONE
        for (row in entries.take(10)) {
            val rowView = LinearLayout(activity).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(dp(activity, 8), dp(activity, 4), dp(activity, 8), dp(activity, 4))
            }
            // Each row starts collapsed with a down arrow, and its 48 dp minimum height gives a
            // usable tap target.
            val summary = label(
                activity,
                "✓ ${row.orderNumber} · ${row.productName}  ▾",
                15f, R.color.tds_text, bold = true
            ).apply { minHeight = dp(activity, 48); gravity = Gravity.CENTER_VERTICAL; isClickable = true; isFocusable = true }
            val details = LinearLayout(activity).apply {
                orientation = LinearLayout.VERTICAL
                visibility = View.GONE
            }
            // Пустые поля записи в подробности не попадают.
            listOf(
                "Закрыт сервером: ${row.closedAt.ifBlank { "время не передано" }}",
                row.article.takeIf { it.isNotBlank() }?.let { "Артикул: $it" },
                row.sellerArticle.takeIf { it.isNotBlank() }?.let { "Артикул продавца: $it" },
                PackingBoard.boxHintLine(row.boxHint).takeIf { it.isNotBlank() },
                row.supplyWarehouse.takeIf { it.isNotBlank() }?.let { "Склад: $it" },
                row.supplyBasket.takeIf { it.isNotBlank() }?.let { "Корзина: $it" },
                row.deadlineLabel.takeIf { it.isNotBlank() }?.let {
                    "До отгрузки при закрытии: $it"
                },
            ).filterNotNull().forEach {
                // The closing-time line is always present, with a fallback phrase when the server
                // sent none, so a row's details are never empty.
                details.addView(
                    label(activity, it, 13f, R.color.tds_muted)
                )
            }
            summary.setOnClickListener {
                // The toggle reads the current visibility, so repeated taps alternate. The arrow
                // and the accessibility text are rebuilt to match the new state.
                val nowOpen = details.visibility != View.VISIBLE
                details.visibility = if (nowOpen) View.VISIBLE else View.GONE
                summary.text =
                    "✓ ${row.orderNumber} · ${row.productName}  ${if (nowOpen) "▴" else "▾"}"
                summary.contentDescription = "${summary.text}. " +
                    if (nowOpen) "Свернуть сведения" else "Показать сведения"
            }
            // The initial description matches the collapsed state.
            summary.contentDescription = "${summary.text}. Показать сведения"
            rowView.addView(summary)
            rowView.addView(details)
            container.addView(rowView)
        }
    }

    /** Память последних упаковок: карточки первых [HISTORY_LIMIT] записей. */
    fun bindHistory(
        activity: Activity, empty: TextView, container: LinearLayout,
        entries: List<PackingPacked>
    ) {
        // Unlike the record-based overload, this one keeps no tag and rebuilds its cards on every
        // call.
        container.removeAllViews()
        // The empty text appears only for an empty list; this overload takes no notice.
        empty.visibility = if (entries.isEmpty()) View.VISIBLE else View.GONE
        // At most HISTORY_LIMIT cards, that is 6, are built; with 9 entries the last 3 are not
        // shown.
        entries.take(HISTORY_LIMIT).forEach { row ->
            container.addView(LinearLayout(activity).apply {
                orientation = LinearLayout.VERTICAL
                // Each card gets its own rounded surface drawable with a 1 dp border.
                background = GradientDrawable().apply {
                    cornerRadius = dp(activity, 12).toFloat()
                    setColor(activity.getColor(R.color.tds_surface))
                    setStroke(dp(activity, 1), activity.getColor(R.color.tds_border))
                }
                setPadding(dp(activity, 12), dp(activity, 10), dp(activity, 12), dp(activity, 10))
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                ).apply { bottomMargin = dp(activity, 8) }
                addView(label(activity, PackingBoard.packedLine(row.orderNumber), 15f, R.color.tds_text, bold = true))
                val meta = PackingBoard.historyMeta(row.orderNumber, row.boxHint)
                // The meta line is added only when non-empty, so a card may have a single line.
                if (meta.isNotEmpty()) addView(label(activity, meta, 12f, R.color.tds_muted))
            })
        }
    }

    /** Статус печати: пустая строка скрывает поле. */
    fun bindPrintStatus(status: TextView, text: String) {
        status.text = text
        // Empty text hides the field, while any non-empty text, even whitespace, shows it.
        status.visibility = if (text.isEmpty()) View.GONE else View.VISIBLE
    }

    /** Подсказка ввода; [warn] окрашивает её цветом предупреждения. */
    fun bindPrompt(prompt: TextView, text: String, warn: Boolean) {
        prompt.text = text
        // The prompt is always visible; only its colour switches between warning and accent.
        prompt.setTextColor(prompt.context.getColor(if (warn) R.color.tds_warning else R.color.tds_accent))
    }

    /**
     * Exposes HISTORY_LIMIT (6), the cap used by the PackingPacked history overload.
     */
    fun historyLimit(): Int = HISTORY_LIMIT

    /**
     * Converts dp to pixels by display density and truncates: at density 1.5, 12 dp gives 18 px
     * and 1 dp gives 1 px.
     */
    private fun dp(activity: Activity, value: Int) = (value * activity.resources.displayMetrics.density).toInt()

    /**
     * Builds a start-aligned TextView with 2 dp vertical padding. bold switches to the
     * sans-serif-medium family rather than applying a bold style.
     */
    private fun label(
        activity: Activity,
        value: CharSequence,
        size: Float,
        colorRes: Int,
        bold: Boolean = false
    ) = TextView(activity).apply {
        text = value
        textSize = size
        setTextColor(activity.getColor(colorRes))
        if (bold) typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
        gravity = Gravity.START
    setPadding(0, dp(activity, 2), 0, dp(activity, 2))
    }

    /**
     * Привязка фото, хранимая в теге контейнера. [identity] фиксирует сессию,
     * заказ, URL и базу, чтобы устаревший onDismiss не освободил более новую
     * привязку; [dialog] — открытый диалог увеличения.
     */
    private class PhotoBinding(val identity: PhotoIdentity, val image: ImageView) {
        /**
         * Set when a zoom dialog opens. It is cleared by that dialog's own dismiss listener or
         * replaced by the next open.
         */
        var dialog: Dialog? = null
    }

    /** Набор входов, влияющий на загрузку; одинаковый ключ переиспользует уже показанное фото. */
    private data class PhotoIdentity(
        val sessionId: String, val orderId: Int?, val url: String, val baseUrl: String?
    )

    /** Сигнатура показанной истории: тот же набор записей не перерисовывает строки. */
    private data class HistoryBinding(
        val entries: List<PackingHistoryRecord>,
        val notice: String
    )
}
