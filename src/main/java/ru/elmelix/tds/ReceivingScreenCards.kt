package ru.elmelix.tds

import android.app.Activity
import android.app.AlertDialog
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import ru.elmelix.tds.core.ReceivingScreen

/**
 * Views of the receiving session screen built from [ReceivingScreen]'s texts: the "change pallet"
 * button, the boxes-of-this-intake dialog and the Finish card. Holds no state of its own.
 */
object ReceivingScreenCards {

  fun bindPalletChange(button: Button) {
    button.text = ReceivingScreen.PALLET_CHANGE
    button.isAllCaps = false
    button.contentDescription = ReceivingScreen.PALLET_CHANGE_HINT
  }

  /** The column the boxes dialog shows; filled by the fillBoxes* calls. */
  fun boxesContent(activity: Activity): LinearLayout = LinearLayout(activity).apply {
    orientation = LinearLayout.VERTICAL
    setPadding(dp(activity, 16), dp(activity, 8), dp(activity, 16), dp(activity, 8))
  }

  fun fillBoxesLoading(activity: Activity, content: LinearLayout) {
    content.removeAllViews()
    content.addView(label(activity, ReceivingScreen.BOXES_LOADING, 14f, R.color.tds_muted))
  }

  fun fillBoxesFailed(activity: Activity, content: LinearLayout, reason: String) {
    content.removeAllViews()
    content.addView(label(activity, ReceivingScreen.BOXES_FAILED + reason, 14f, R.color.tds_danger))
  }

  /**
   * One row per box: barcode, quantity and state, and the action [ReceivingScreen.boxAction] offers.
   * Only a RETURN action is a button; it calls [onReturn] with its own box.
   */
  fun fillBoxes(
    activity: Activity,
    content: LinearLayout,
    boxes: List<ReceivingScreen.Box>,
    currentPalletId: Int?,
    onReturn: (ReceivingScreen.Box) -> Unit,
  ) {
    content.removeAllViews()
    if (boxes.isEmpty()) {
      content.addView(label(activity, ReceivingScreen.BOXES_EMPTY, 14f, R.color.tds_muted))
      return
    }
    for (box in boxes) {
      val current = currentPalletId != null && box.id == currentPalletId
      val row = LinearLayout(activity).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        background = GradientDrawable().apply {
          cornerRadius = dp(activity, 12).toFloat()
          setColor(activity.getColor(if (current) R.color.tds_accent_soft else R.color.tds_surface))
          setStroke(dp(activity, 1), activity.getColor(if (current) R.color.tds_accent else R.color.tds_border))
        }
        setPadding(dp(activity, 12), dp(activity, 10), dp(activity, 12), dp(activity, 10))
        layoutParams = LinearLayout.LayoutParams(
          LinearLayout.LayoutParams.MATCH_PARENT,
          LinearLayout.LayoutParams.WRAP_CONTENT,
        ).apply { bottomMargin = dp(activity, 8) }
      }
      val copy = LinearLayout(activity).apply {
        orientation = LinearLayout.VERTICAL
        layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
      }
      val title = if (current) "${box.barcode} · ${ReceivingScreen.BOX_CURRENT}" else box.barcode
      copy.addView(label(activity, title, 15f, R.color.tds_text, bold = true).apply { typeface = Typeface.MONOSPACE })
      copy.addView(label(activity, ReceivingScreen.boxMeta(box), 12f, R.color.tds_muted))
      row.addView(copy)
      val action = ReceivingScreen.boxAction(box.state, current)
      when (action) {
        ReceivingScreen.BoxAction.NOTHING -> Unit
        ReceivingScreen.BoxAction.RETURN -> row.addView(
          Button(activity, null, 0, R.style.TdsCardButton).apply {
            text = action.label
            setOnClickListener { onReturn(box) }
          },
        )
        else -> row.addView(label(activity, action.label, 12f, R.color.tds_muted))
      }
      content.addView(row)
    }
  }

  fun boxesDialog(activity: Activity, content: LinearLayout): AlertDialog =
    AlertDialog.Builder(activity)
      .setTitle(ReceivingScreen.BOXES_TITLE)
      .setView(ScrollView(activity).apply { addView(content) })
      .setNegativeButton("Закрыть", null)
      .create()

  /** The Finish card: title, note, the four counter tiles, discrepancy rows and the back button. */
  fun bindFinish(
    activity: Activity,
    title: TextView,
    note: TextView,
    tiles: LinearLayout,
    discrepancies: LinearLayout,
    back: Button,
    finish: ReceivingScreen.Finish,
  ) {
    title.text = finish.title()
    note.text = finish.note()
    tiles.removeAllViews()
    for (cell in finish.tiles()) {
      val tile = LinearLayout(activity).apply {
        orientation = LinearLayout.VERTICAL
        gravity = Gravity.CENTER_HORIZONTAL
        background = GradientDrawable().apply {
          cornerRadius = dp(activity, 12).toFloat()
          setColor(activity.getColor(R.color.tds_surface))
          setStroke(dp(activity, 1), activity.getColor(R.color.tds_border))
        }
        setPadding(dp(activity, 8), dp(activity, 10), dp(activity, 8), dp(activity, 10))
        // Equal weights split the row evenly between the tiles.
        layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f).apply {
          marginEnd = dp(activity, 6)
        }
      }
      tile.addView(label(activity, cell.value.toString(), 20f, R.color.tds_text, bold = true))
      tile.addView(label(activity, cell.label.uppercase(), 10f, R.color.tds_muted))
      tiles.addView(tile)
    }
    discrepancies.removeAllViews()
    for (item in finish.discrepancies) {
      val row = LinearLayout(activity).apply {
        orientation = LinearLayout.VERTICAL
        background = GradientDrawable().apply {
          cornerRadius = dp(activity, 12).toFloat()
          setColor(activity.getColor(R.color.tds_surface))
          setStroke(dp(activity, 1), activity.getColor(R.color.tds_warning_border))
        }
        setPadding(dp(activity, 12), dp(activity, 10), dp(activity, 12), dp(activity, 10))
        layoutParams = LinearLayout.LayoutParams(
          LinearLayout.LayoutParams.MATCH_PARENT,
          LinearLayout.LayoutParams.WRAP_CONTENT,
        ).apply { bottomMargin = dp(activity, 8) }
      }
      row.addView(label(activity, item.title, 14f, R.color.tds_text, bold = true))
      if (item.label.isNotEmpty()) row.addView(label(activity, item.label, 13f, R.color.tds_warning))
      row.addView(label(activity, item.facts, 12f, R.color.tds_muted))
      discrepancies.addView(row)
    }
    back.text = ReceivingScreen.FINISH_TO_LIST
  }

  private fun dp(activity: Activity, value: Int): Int =
    (value * activity.resources.displayMetrics.density).toInt()

  private fun label(
    activity: Activity,
    value: CharSequence,
    size: Float,
    colorRes: Int,
    bold: Boolean = false,
  ): TextView =
    TextView(activity).apply {
      text = value
      textSize = size
      setTextColor(activity.getColor(colorRes))
      if (bold) typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
      setPadding(0, dp(activity, 2), 0, dp(activity, 2))
    }
}
