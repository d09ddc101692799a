/*
 * Builds and fills Android views for a move screen, taking every displayed string from MoveBoard
 * and styling views in code rather than from layout files. The bind methods write into views the
 * caller already owns, while bindItemPicker and bindHistory clear a container and add one new row
 * per list entry, so calling them again redraws the list without duplicating rows. itemRow returns
 * a detached row for the caller to place. Each method shares the private label and dp helpers, so
 * text padding, the medium-weight "bold" font and the dp-to-pixel rounding match across every
 * card.
 */
package ru.elmelix.tds

import android.app.Activity
import android.content.res.ColorStateList
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.text.InputType
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.StyleSpan
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import ru.elmelix.tds.core.MoveBoard
import ru.elmelix.tds.core.MoveHistoryEntry
import ru.elmelix.tds.core.MoveItem
import ru.elmelix.tds.core.MovePlace

object MoveCards {

  fun bindCard(activity: Activity, barcode: TextView, address: TextView, client: TextView, counters: TextView, place: MovePlace?) {
    // A null place returns before any view is touched, so all four views keep whatever they showed
    // before.
    if (place == null) return
    barcode.text = place.barcode
    address.text = MoveBoard.addressLine(place)
    val clientLine = MoveBoard.clientLine(place)
    // An empty client line hides the view with GONE, so it takes no space in the card, and its
    // text is still set to the empty line.
    client.visibility = if (clientLine.isEmpty()) View.GONE else View.VISIBLE
    client.text = clientLine
    counters.text = MoveBoard.countersLine(place)
  }

  fun bindSteps(activity: Activity, step1: TextView, step2: TextView, place: MovePlace?, toCell: Boolean, item: MoveItem?, qty: Int) {
    step1.text = MoveBoard.stepOneLine(place)
    step2.text = MoveBoard.stepTwoLine(toCell, item, qty)
  }

  /**
   * Clicking a row only calls onSelect and does not redraw anything, so the caller must call this
   * again with the new selection for the highlight to move.
   */
  fun bindItemPicker(activity: Activity, container: LinearLayout, items: List<MoveItem>, selected: MoveItem?, onSelect: (MoveItem) -> Unit) {
    container.removeAllViews()
    for (item in items) {
      // A row counts as selected only when both productId and barcode match, so two items that
      // share a productId but differ in barcode are highlighted separately; a null selection
      // highlights no row.
      val on = selected != null && item.productId == selected.productId && item.barcode == selected.barcode
      val row = LinearLayout(activity).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        minimumHeight = dp(activity, 56)
        val ripple = ColorStateList.valueOf(activity.getColor(R.color.tds_ripple))
        val base = GradientDrawable().apply {
          cornerRadius = dp(activity, 12).toFloat()
          setColor(activity.getColor(if (on) R.color.tds_success_soft else R.color.tds_surface))
          setStroke(dp(activity, 2), activity.getColor(if (on) R.color.tds_success else R.color.tds_border))
        }
        // The shaped, colored drawable is the ripple's content and there is no mask, so the tap
        // ripple draws over the rounded fill and border instead of replacing them.
        background = RippleDrawable(ripple, base, null)
        setPadding(dp(activity, 14), dp(activity, 10), dp(activity, 14), dp(activity, 10))
        layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
          bottomMargin = dp(activity, 8)
        }
        isClickable = true
        isFocusable = true
        setOnClickListener { onSelect(item) }
      }
      val text = LinearLayout(activity).apply {
        orientation = LinearLayout.VERTICAL
        // A width of 0 with weight 1 gives the text column all the width left over, which keeps
        // the quantity label pinned to the right edge.
        layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
        addView(label(activity, MoveBoard.itemTitle(item), 15f, R.color.tds_text, bold = true))
        addView(barcodeLabel(activity, MoveBoard.itemBarcodeLine(item)))
        val meta = MoveBoard.itemMetaLine(item)
        if (meta.isNotEmpty()) addView(label(activity, meta, 11f, R.color.tds_muted))
      }
      row.addView(text)
      // In the selected row the quantity grows from 13sp to 17sp and turns green and bold, while
      // other rows keep it small and muted.
      val qty = label(activity, MoveBoard.itemQtyLine(item), if (on) 17f else 13f, if (on) R.color.tds_success else R.color.tds_muted, bold = on)
      qty.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
        marginStart = dp(activity, 8)
      }
      row.addView(qty)
      container.addView(row)
    }
  }

  /**
   * The photo view starts with the muted background and is handed to ProductImages.load together
   * with the item's image URL, the base URL and the token.
   */
  fun itemRow(activity: Activity, item: MoveItem, baseUrl: String?, token: String?): LinearLayout {
    val row = LinearLayout(activity).apply {
      orientation = LinearLayout.HORIZONTAL
      gravity = Gravity.CENTER_VERTICAL
      setPadding(0, dp(activity, 6), 0, dp(activity, 6))
    }
    val photo = ImageView(activity).apply {
      layoutParams = LinearLayout.LayoutParams(dp(activity, 48), dp(activity, 48)).apply {
        marginEnd = dp(activity, 10)
      }
      scaleType = ImageView.ScaleType.CENTER_CROP
      setBackgroundResource(R.drawable.tds_muted)
      contentDescription = activity.getString(R.string.receiving_photo, MoveBoard.itemTitle(item))
    }
    ProductImages.load(activity, photo, item.imageUrl, baseUrl, token)
    row.addView(photo)
    val text = LinearLayout(activity).apply {
      orientation = LinearLayout.VERTICAL
      layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
    }
    text.addView(label(activity, MoveBoard.itemTitle(item), 15f, R.color.tds_text, bold = true))
    text.addView(barcodeLabel(activity, MoveBoard.itemBarcodeLine(item)))
    val meta = MoveBoard.itemMetaLine(item)
    if (meta.isNotEmpty()) text.addView(label(activity, meta, 11f, R.color.tds_muted))
    row.addView(text)
    val qty = label(activity, MoveBoard.itemQtyLine(item), 15f, R.color.tds_text, bold = true)
    qty.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
      marginStart = dp(activity, 8)
    }
    row.addView(qty)
    return row
  }

  /**
   * Cells and view pairs are matched by index, so with 3 pairs and 4 cells the fourth cell is
   * skipped, and pairs without a cell keep their old text.
   */
  fun bindCounters(values: List<Pair<TextView, TextView>>, summary: List<MoveBoard.Cell>) {
    summary.forEachIndexed { i, cell ->
      val pair = values.getOrNull(i) ?: return@forEachIndexed
      pair.first.text = cell.value.toString()
      pair.second.text = cell.label.uppercase()
    }
  }

  fun bindSuccess(activity: Activity, icon: TextView, title: TextView, headline: TextView, route: TextView, entry: MoveHistoryEntry) {
    icon.text = "\u2713"
    title.text = MoveBoard.successTitle(entry.kind)
    headline.text = MoveBoard.successHeadline(entry)
    route.text = "${MoveBoard.successFrom(entry)} \u2192 ${MoveBoard.successTo(entry)}"
  }

  fun bindHistory(activity: Activity, empty: TextView, container: LinearLayout, entries: List<MoveHistoryEntry>) {
    container.removeAllViews()
    // The container is cleared before the empty label is toggled, so an empty list leaves only
    // that label visible.
    empty.visibility = if (entries.isEmpty()) View.VISIBLE else View.GONE
    for (entry in entries) {
      val card = LinearLayout(activity).apply {
        orientation = LinearLayout.VERTICAL
        background = GradientDrawable().apply {
          cornerRadius = dp(activity, 12).toFloat()
          setColor(activity.getColor(R.color.tds_surface))
          setStroke(dp(activity, 1), activity.getColor(R.color.tds_border))
        }
        setPadding(dp(activity, 12), dp(activity, 10), dp(activity, 12), dp(activity, 10))
        layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
          bottomMargin = dp(activity, 8)
        }
      }
      card.addView(label(activity, MoveBoard.historyLine(entry), 15f, R.color.tds_text, bold = true))
      val meta = MoveBoard.historyMeta(entry)
      if (meta.isNotEmpty()) card.addView(label(activity, meta, 12f, R.color.tds_muted))
      container.addView(card)
    }
  }

  fun bindActionButton(activity: Activity, button: Button, title: String, caption: String, green: Boolean) {
    // Title and caption share one button text separated by a newline, so they show on two lines
    // with the same size and color.
    button.text = "$title\n$caption"
    button.textSize = 15f
    button.isAllCaps = false
    button.gravity = Gravity.START or Gravity.CENTER_VERTICAL
    button.typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
    button.setTextColor(activity.getColor(R.color.tds_surface))
    button.background = GradientDrawable().apply {
      cornerRadius = dp(activity, 14).toFloat()
      // The green flag picks the success color, and otherwise the accent color is used; the text
      // uses the surface color so it stands out on either fill.
      setColor(activity.getColor(if (green) R.color.tds_success else R.color.tds_accent))
    }
    button.minHeight = dp(activity, 64)
  }

  /**
   * The bold span covers the whole value and is skipped for an empty one, and together with the
   * monospace typeface it renders the barcode as bold fixed-width text.
   */
  private fun barcodeLabel(activity: Activity, value: String): TextView {
    val sb = SpannableStringBuilder(value)
    if (value.isNotEmpty()) {
      sb.setSpan(StyleSpan(Typeface.BOLD), 0, sb.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
    }
    return label(activity, sb, 15f, R.color.tds_accent).apply {
      typeface = Typeface.MONOSPACE
    }
  }

  fun qtyInput(activity: Activity, field: EditText) {
    field.textSize = 20f
    field.gravity = Gravity.CENTER
    field.typeface = Typeface.create(Typeface.MONOSPACE, Typeface.BOLD)
    // The number class without signed or decimal flags asks for a plain digit keyboard.
    field.inputType = InputType.TYPE_CLASS_NUMBER
  }

  private fun label(activity: Activity, text: CharSequence, sp: Float, color: Int, bold: Boolean = false): TextView {
    return TextView(activity).apply {
      this.text = text
      textSize = sp
      setTextColor(activity.getColor(color))
      // Here "bold" means the medium-weight sans-serif family, not Typeface.BOLD.
      if (bold) typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
      setPadding(0, dp(activity, 2), 0, dp(activity, 2))
    }
  }

  /**
   * The pixel value is truncated rather than rounded, so at density 2.75 a value of 14 gives 38.5,
   * which becomes 38.
   */
  private fun dp(activity: Activity, value: Int): Int = (value * activity.resources.displayMetrics.density).toInt()

  /**
   * Read only by listItems; nothing else in this object uses it.
   */
  private const val LIST_ITEMS = 3

  fun listItems(): Int = LIST_ITEMS
}
