/*
 * Builds Android views for the placement screen in code, with no layout XML: cell chips with a
 * click callback, log entry cards and plain text rows. Quantity and volume strings come from
 * PlacementItemsBoard, and all colors are read from tds_ color resources on the given Activity.
 * The returned views are not attached to any parent; callers add them.
 */
package ru.elmelix.tds

import android.app.Activity
import android.content.res.ColorStateList
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView

import ru.elmelix.tds.core.PlacementCell
import ru.elmelix.tds.core.PlacementItemsBoard
import ru.elmelix.tds.core.PlacementLogEntry

object PlacementItemsCards {
    /** Карточка ячейки: крупный адрес, для занятых — текущее количество, внизу — действие. */
    fun locationChip(
        activity: Activity,
        cell: PlacementCell,
        existing: Boolean,
        selected: Boolean,
        onClick: (PlacementCell) -> Unit,
    ) = LinearLayout(activity).apply {
        orientation = LinearLayout.VERTICAL
        gravity = Gravity.CENTER
        setPadding(dp(activity, 12), dp(activity, 8), dp(activity, 12), dp(activity, 8))
        minimumWidth = dp(activity, 96)
        isClickable = true
        // A ripple over a rounded-rect shape; with a null mask the ripple is clipped to that
        // shape. Selected chips get the soft accent fill and a 2 dp accent border, others the
        // surface fill and a 1 dp border.
        background = RippleDrawable(
            ColorStateList.valueOf(activity.getColor(R.color.tds_ripple)),
            GradientDrawable().apply {
                cornerRadius = dp(activity, 12).toFloat()
                setColor(activity.getColor(if (selected) R.color.tds_accent_soft else R.color.tds_surface))
                setStroke(
                    dp(activity, if (selected) 2 else 1),
                    activity.getColor(if (selected) R.color.tds_accent else R.color.tds_border),
                )
            },
            null,
        )
        // The callback receives the same cell the chip was built for, so one listener can serve a
        // whole grid.
        setOnClickListener { onClick(cell) }
        addView(
            text(activity, cell.address, 18f, R.color.tds_text).apply {
                // Monospace keeps addresses of equal length the same width across chips.
                typeface = Typeface.create("monospace", Typeface.BOLD)
                gravity = Gravity.CENTER
                includeFontPadding = false
            },
        )
        // Only occupied cells show the current quantity; empty ones go straight from address to
        // action.
        if (existing) {
            addView(
                text(activity, PlacementItemsBoard.chipQuantity(cell), 12f, R.color.tds_muted).apply {
                    gravity = Gravity.CENTER
                    setPadding(0, dp(activity, 3), 0, 0)
                },
            )
        }
        // The action label tells the user whether the tap adds to an occupied cell or places into
        // an empty one.
        addView(
            text(
                activity,
                if (existing) "+ добавить" else "→ разместить",
                12f,
                R.color.tds_accent,
            ).apply {
                typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
                gravity = Gravity.CENTER
                setPadding(0, dp(activity, 3), 0, 0)
            },
        )
    }

    fun logRow(activity: Activity, entry: PlacementLogEntry) =
        LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(activity, 12), dp(activity, 8), dp(activity, 12), dp(activity, 8))
            background = card(activity)
            // MATCH_PARENT width with a 4 dp bottom margin, so stacked rows fill the list width
            // with a small gap between them.
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
            ).apply { bottomMargin = dp(activity, 4) }
            addView(
                LinearLayout(activity).apply {
                    orientation = LinearLayout.HORIZONTAL
                    gravity = Gravity.CENTER_VERTICAL
                    addView(
                        text(activity, entry.time, 12f, R.color.tds_muted).apply {
                            typeface = Typeface.create("monospace", Typeface.NORMAL)
                        },
                    )
                    addView(
                        text(activity, entry.location, 15f, R.color.tds_accent).apply {
                            typeface = Typeface.create("monospace", Typeface.BOLD)
                            setPadding(dp(activity, 8), 0, 0, 0)
                            // Zero width with weight 1 makes the location take all leftover space,
                            // pushing the quantity to the right edge after the time.
                            layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
                        },
                    )
                    addView(
                        text(activity, PlacementItemsBoard.logQuantity(entry.quantity), 16f, R.color.tds_success).apply {
                            typeface = Typeface.create("sans-serif-medium", Typeface.BOLD)
                        },
                    )
                },
            )
            addView(
                text(activity, entry.productName, 14f, R.color.tds_text).apply {
                    setPadding(0, dp(activity, 2), 0, 0)
                },
            )
            // Blank storage info adds no line, so the card stays two rows high.
            if (entry.storageInfo.isNotBlank()) {
                addView(
                    text(activity, entry.storageInfo, 12f, R.color.tds_muted).apply {
                        setPadding(0, dp(activity, 2), 0, 0)
                    },
                )
            }
        }

    fun emptyLog(activity: Activity) = text(activity, "Пока пусто.", 13f, R.color.tds_muted)

    fun emptyStep(activity: Activity, value: String) =
        text(activity, value, 15f, R.color.tds_text).apply {
            setPadding(0, dp(activity, 3), 0, 0)
        }

    /** "Арт: X  |  объём на единицу" — одна короткая строка. */
    fun productMeta(article: String, volumePerUnit: Double): String {
        // Example: article "A1" with volume 0 gives "Арт: A1"; a blank article with a non-positive
        // volume gives an empty string.
        val parts = ArrayList<String>()
        if (article.isNotBlank()) parts += "Арт: $article"
        if (volumePerUnit > 0) parts += PlacementItemsBoard.volumePerUnit(volumePerUnit)
        return parts.joinToString("  |  ")
    }

    /**
     * Same radius and 1 dp border as an unselected chip, without the ripple.
     */
    private fun card(activity: Activity) =
        GradientDrawable().apply {
            setColor(activity.getColor(R.color.tds_surface))
            cornerRadius = dp(activity, 12).toFloat()
            setStroke(dp(activity, 1), activity.getColor(R.color.tds_border))
        }

    /**
     * Size is passed to textSize, which Android treats as scaled pixels, unlike paddings that go
     * through dp.
     */
    fun text(activity: Activity, value: String, size: Float, colorRes: Int) =
        TextView(activity).apply {
            text = value
            textSize = size
            setTextColor(activity.getColor(colorRes))
        }

    /**
     * Multiplies by screen density and truncates toward zero, e.g. 3 dp at density 1.5 gives 4.5,
     * stored as 4 pixels.
     */
    fun dp(activity: Activity, value: Int) =
        (value * activity.resources.displayMetrics.density).toInt()
}
