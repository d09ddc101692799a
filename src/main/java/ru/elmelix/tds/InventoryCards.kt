/*
 * Builds the inventory screens' views in code instead of from XML layouts, filling caller-supplied
 * containers and widgets from InventoryBox, InventoryLine and InventoryDiscrepancy data, with
 * display strings taken from InventoryBoard. Each list binder empties its container before adding
 * rows, so calling it again replaces the old content rather than appending to it. bindLines also
 * refills a caller-owned EditText list in the same order as the lines, and the caller reads the
 * entered counts from that list. All sizes pass through dp, and all text views are built by label,
 * so their spacing and fonts match.
 */
package ru.elmelix.tds

import android.app.Activity
import android.content.res.ColorStateList
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import ru.elmelix.tds.core.InventoryBoard
import ru.elmelix.tds.core.InventoryBox
import ru.elmelix.tds.core.InventoryDiscrepancy
import ru.elmelix.tds.core.InventoryLine

/** Макет карточек строк и блоков результата для инвентаризации. */
object InventoryCards {

    /**
     * Fills the box header card. A null box returns at once without touching the views, so they
     * keep whatever text they already showed. The client row is hidden when the trimmed name is
     * empty, for example a name of only spaces.
     */
    fun bindCard(barcode: TextView, address: TextView, client: TextView, box: InventoryBox?) {
        if (box == null) return
        barcode.text = box.barcode
        address.text = InventoryBoard.cellLine(box)
        val clientName = box.clientName.trim()
        client.visibility = if (clientName.isEmpty()) View.GONE else View.VISIBLE
        client.text = clientName
    }

    /**
     * Rebuilds one card per inventory line. The inputs list is cleared and refilled so that
     * inputs[i] is always the count field for lines[i], and the caller must keep the two lists
     * aligned when it reads them back. The baseUrl and token values are passed through unchanged
     * to ProductImages.load.
     */
    fun bindLines(
        activity: Activity,
        container: LinearLayout,
        lines: List<InventoryLine>,
        inputs: MutableList<EditText>,
        baseUrl: String? = null,
        token: String? = null,
    ) {
        // Both the views and the input list are reset, so no stale EditText from an earlier bind
        // stays in inputs.
        container.removeAllViews()
        inputs.clear()
        for (line in lines) {
            val row = LinearLayout(activity).apply {
                orientation = LinearLayout.VERTICAL
                background = GradientDrawable().apply {
                    cornerRadius = dp(activity, 14).toFloat()
                    setColor(activity.getColor(R.color.tds_surface))
                    setStroke(dp(activity, 1), activity.getColor(R.color.tds_border))
                }
                setPadding(dp(activity, 14), dp(activity, 12), dp(activity, 14), dp(activity, 12))
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                ).apply { bottomMargin = dp(activity, 10) }
            }

            val head = LinearLayout(activity).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.TOP
            }
            val image = ImageView(activity).apply {
                scaleType = ImageView.ScaleType.FIT_CENTER
                // The accessibility text is based only on whether the URL is blank, not on whether
                // the image actually loads.
                contentDescription = if (line.imageUrl.isBlank()) {
                    "Фото товара отсутствует"
                } else {
                    "Фото товара: ${InventoryBoard.lineTitle(line)}"
                }
                layoutParams = LinearLayout.LayoutParams(dp(activity, 80), dp(activity, 80)).apply {
                    marginEnd = dp(activity, 12)
                }
            }
            head.addView(image)
            val text = LinearLayout(activity).apply {
                orientation = LinearLayout.VERTICAL
                // A width of 0 with weight 1 makes the text column take the width left after the
                // fixed 80dp image and its 12dp end margin.
                layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
            }
            text.addView(label(activity, InventoryBoard.lineTitle(line), 14f, R.color.tds_text, bold = true))
            val sub = InventoryBoard.lineSub(line)
            // The subtitle line is skipped entirely when empty, so it takes no vertical space.
            if (sub.isNotEmpty()) text.addView(label(activity, sub, 12f, R.color.tds_muted))
            head.addView(text)
            row.addView(head)
            // The ImageView already exists and is attached to the row, so the loader only needs to
            // put a picture into it.
            ProductImages.load(activity, image, line.imageUrl, baseUrl, token)

            val actions = LinearLayout(activity).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                ).apply { topMargin = dp(activity, 8) }
            }
            actions.addView(
                label(
                    activity,
                    InventoryBoard.expectedLine(line),
                    13f,
                    R.color.tds_muted,
                ).apply {
                    // The expected-quantity label takes the remaining width, which pushes the
                    // fixed 92dp input to the end of the row.
                    layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
                },
            )
            val input = EditText(activity).apply {
                hint = "факт"
                textSize = 18f
                gravity = Gravity.CENTER
                typeface = Typeface.create(Typeface.MONOSPACE, Typeface.BOLD)
                // A plain number class with no signed or decimal flag limits the keyboard to whole
                // non-negative counts.
                inputType = InputType.TYPE_CLASS_NUMBER
                setTextColor(activity.getColor(R.color.tds_text))
                setHintTextColor(activity.getColor(R.color.tds_muted))
                background = GradientDrawable().apply {
                    cornerRadius = dp(activity, 12).toFloat()
                    setColor(activity.getColor(R.color.tds_muted_bg))
                    setStroke(dp(activity, 1), activity.getColor(R.color.tds_border))
                }
                layoutParams = LinearLayout.LayoutParams(dp(activity, 92), dp(activity, 48))
            }
            // The input is added before the row is attached, and only once per line, so list order
            // follows the order of lines.
            inputs.add(input)
            actions.addView(input)
            row.addView(actions)
            container.addView(row)
        }
    }

    /**
     * Shows the outcome panel. The success flag picks the green or the warning palette for the
     * round icon only. Every entry in lines is drawn with a danger-colored border whatever the
     * success flag is. An empty lines list leaves linesBox empty.
     */
    fun bindResult(
        activity: Activity,
        icon: TextView,
        title: TextView,
        message: TextView,
        linesBox: LinearLayout,
        iconText: String,
        success: Boolean,
        titleText: String,
        messageText: String,
        lines: List<String>,
    ) {
        icon.text = iconText
        // The accent color is computed once and used for the icon text, and the soft fill and
        // border colors are chosen from the same flag.
        val accent = activity.getColor(if (success) R.color.tds_success else R.color.tds_warning)
        icon.setTextColor(accent)
        icon.background = GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setColor(activity.getColor(if (success) R.color.tds_success_soft else R.color.tds_warning_soft))
            setStroke(dp(activity, 1), activity.getColor(if (success) R.color.tds_success_border else R.color.tds_warning_border))
        }
        title.text = titleText
        message.text = messageText
        // The box is cleared first so that repeated results do not stack up under each other.
        linesBox.removeAllViews()
        for (item in lines) {
            linesBox.addView(
                label(activity, item, 13f, R.color.tds_text).apply {
                    background = GradientDrawable().apply {
                        cornerRadius = dp(activity, 12).toFloat()
                        setColor(activity.getColor(R.color.tds_surface))
                        setStroke(dp(activity, 1), activity.getColor(R.color.tds_danger))
                    }
                    setPadding(dp(activity, 12), dp(activity, 10), dp(activity, 12), dp(activity, 10))
                    layoutParams = LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                    ).apply { bottomMargin = dp(activity, 8) }
                },
            )
        }
    }

    /**
     * Renders one red-bordered card per discrepancy. The product block, identifier chips,
     * other-locations list and stock button appear only when the item has a non-blank productId.
     * Clicking the button hands that same item back through onOpenStock.
     */
    fun bindDiscrepancies(
        activity: Activity,
        container: LinearLayout,
        items: List<InventoryDiscrepancy>,
        onOpenStock: (InventoryDiscrepancy) -> Unit,
    ) {
        container.removeAllViews()
        for (item in items) {
            val cell = LinearLayout(activity).apply {
                orientation = LinearLayout.VERTICAL
                background = GradientDrawable().apply {
                    cornerRadius = dp(activity, 14).toFloat()
                    setColor(activity.getColor(R.color.tds_surface))
                    // The border is 2dp here, against 1dp on line cards, so mismatches stand out.
                    setStroke(dp(activity, 2), activity.getColor(R.color.tds_danger))
                }
                setPadding(dp(activity, 14), dp(activity, 12), dp(activity, 14), dp(activity, 12))
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                ).apply { bottomMargin = dp(activity, 10) }
            }
            cell.addView(label(activity, InventoryBoard.discrepancyTitle(item), 14f, R.color.tds_text, bold = true))
            val sub = InventoryBoard.discrepancySub(item)
            if (sub.isNotEmpty()) cell.addView(label(activity, sub, 12f, R.color.tds_muted))
            cell.addView(label(activity, InventoryBoard.discrepancyLine(item), 13f, R.color.tds_text))

            if (item.productId.isNotBlank()) {
                // A blank product name falls back to the id, so an item with id 42 and no name
                // shows "товар #42".
                val productLabel = item.productName.ifBlank { "товар #${item.productId}" }
                cell.addView(label(activity, productLabel, 13f, R.color.tds_text))
                val ids = InventoryBoard.idChips(item)
                if (ids.isNotEmpty()) {
                    // Chips sit in a single horizontal row with no wrapping, so many identifiers
                    // can run past the card edge.
                    val chips = LinearLayout(activity).apply {
                        orientation = LinearLayout.HORIZONTAL
                        layoutParams = LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT,
                        ).apply { topMargin = dp(activity, 4) }
                    }
                    // Each pair from idChips is destructured and shown as "kind: value".
                    for ((kind, value) in ids) {
                        chips.addView(
                            label(activity, "$kind: $value", 11f, R.color.tds_muted).apply {
                                background = GradientDrawable().apply {
                                    cornerRadius = dp(activity, 8).toFloat()
                                    setColor(activity.getColor(R.color.tds_muted_bg))
                                    setStroke(dp(activity, 1), activity.getColor(R.color.tds_border))
                                }
                                setPadding(dp(activity, 8), dp(activity, 3), dp(activity, 8), dp(activity, 3))
                                layoutParams = LinearLayout.LayoutParams(
                                    LinearLayout.LayoutParams.WRAP_CONTENT,
                                    LinearLayout.LayoutParams.WRAP_CONTENT,
                                ).apply { marginEnd = dp(activity, 6) }
                            },
                        )
                    }
                    cell.addView(chips)
                }
                // The header and its location lines are added only when there is at least one
                // other location.
                if (item.elsewhere.isNotEmpty()) {
                    cell.addView(
                        label(activity, "Такой же товар есть ещё в:", 11f, R.color.tds_muted).apply {
                            layoutParams = LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.MATCH_PARENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT,
                            ).apply { topMargin = dp(activity, 8) }
                        },
                    )
                    for (p in item.elsewhere) {
                        cell.addView(label(activity, InventoryBoard.elsewhereLine(p), 12f, R.color.tds_text))
                    }
                    // The overflow text comes from elsewhereMoreCount, and nothing is added when
                    // InventoryBoard returns an empty string for it.
                    val more = InventoryBoard.elsewhereMore(item.elsewhereMoreCount)
                    if (more.isNotEmpty()) {
                        cell.addView(label(activity, more, 11f, R.color.tds_muted))
                    }
                }
                val stockButton = Button(activity).apply {
                    text = "Перейти к остаткам"
                    textSize = 14f
                    isAllCaps = false
                    typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
                    setTextColor(activity.getColor(R.color.tds_surface))
                    background = GradientDrawable().apply {
                        cornerRadius = dp(activity, 12).toFloat()
                        setColor(activity.getColor(R.color.tds_accent))
                    }
                    layoutParams = LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        dp(activity, 44),
                    ).apply { topMargin = dp(activity, 8) }
                    // The lambda captures this loop's item, so each button reports its own
                    // discrepancy.
                    setOnClickListener { onOpenStock(item) }
                }
                cell.addView(stockButton)
            }
            container.addView(cell)
        }
    }

    /**
     * Restyles an existing button with a warning-toned rounded shape and a touch ripple. It
     * changes only look and text style, never the text or any listener.
     */
    fun markWriteButton(activity: Activity, button: Button) {
        button.isAllCaps = false
        button.textSize = 15f
        button.typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
        button.setTextColor(activity.getColor(R.color.tds_text))
        // With a null mask layer the ripple is clipped to the rounded content drawable, so the
        // press effect keeps its corners.
        button.background = RippleDrawable(
            ColorStateList.valueOf(activity.getColor(R.color.tds_ripple)),
            GradientDrawable().apply {
                cornerRadius = dp(activity, 14).toFloat()
                setColor(activity.getColor(R.color.tds_warning_soft))
                setStroke(dp(activity, 1), activity.getColor(R.color.tds_warning_border))
            },
            null,
        )
    }

    /**
     * Converts dp to pixels by truncating. At density 2.75, 14dp gives 38.5, which becomes 38px,
     * and at density 0.75, 1dp becomes 0, which gives a zero-width stroke.
     */
    private fun dp(activity: Activity, value: Int): Int =
        (value * activity.resources.displayMetrics.density).toInt()

    /**
     * Creates every text view in this object. The sp value is set through textSize, so it scales
     * with the user's font setting.
     */
    private fun label(
        activity: Activity,
        text: CharSequence,
        sp: Float,
        colorRes: Int,
        bold: Boolean = false,
    ): TextView = TextView(activity).apply {
        this.text = text
        textSize = sp
        setTextColor(activity.getColor(colorRes))
        // Bold uses the medium sans-serif family rather than a synthetic bold style, matching the
        // buttons above.
        if (bold) typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
        // Two dp of vertical padding spaces stacked labels without extra margins.
        setPadding(0, dp(activity, 2), 0, dp(activity, 2))
    }
}
