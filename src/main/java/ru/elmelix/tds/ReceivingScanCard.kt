package ru.elmelix.tds

import android.app.Activity
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.text.Spanned
import android.text.SpannableStringBuilder
import android.text.style.StyleSpan
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import ru.elmelix.tds.core.ReceivingCard
import ru.elmelix.tds.core.ReceivingSteps

/**
 * Views of the receiving flow's card-stack screen: the last-scanned product card with its
 * plan-vs-actual state, the "Принято / Уникальных" counters, the current pallet plate, the "begin"
 * checklist card, and the Last Scans feed.
 *
 * It mutates the views handed in by the caller and holds no state of its own.
 */
object ReceivingScanCard {
  /**
   * Render the last-scanned product card and toggle `empty` ↔ the card `body`.
   *
   * The quantity block is the plan-vs-actual readout: [expectedQty] against [acceptedQty]. Its
   * colour flips to the warning hue only when [ReceivingCard.state] is `SURPLUS` — the Accepted
   * figure and its delta companion — otherwise it stays neutral.
   */
  fun bindLastScan(
    activity: Activity,
    empty: TextView,
    body: View,
    photo: ImageView,
    name: TextView,
    barcode: TextView,
    other: TextView,
    expected: TextView,
    accepted: TextView,
    delta: TextView,
    scan: ReceivingCard.Scan?,
    expectedQty: Int?,
    acceptedQty: Int,
    baseUrl: String?,
    token: String?
  ) {
    // With no scan, only the prompt and body visibility change. The hidden body keeps whatever the
    // previous bind put in it.
    if (scan == null) {
      empty.visibility = View.VISIBLE
      empty.text = "Ещё ничего не отсканировано. Поднесите ТСД к ШК товара."
      body.visibility = View.GONE
      return
    }
    // Both visibilities are set on every bind because the same views are reused between the empty
    // and filled states.
    empty.visibility = View.GONE
    body.visibility = View.VISIBLE

    name.text = ReceivingCard.title(scan)
    barcode.text = ReceivingCard.barcodeLine(scan)
    // This checks the text just assigned, so a blank barcode line hides its row instead of leaving
    // an empty gap.
    barcode.visibility =
      if (barcode.text.isNullOrBlank()) View.GONE else View.VISIBLE
    other.text = ReceivingCard.otherBarcodesLine(scan)
    other.visibility =
      if (other.text.isNullOrBlank()) View.GONE else View.VISIBLE

    expected.text = ReceivingCard.expectedValue(expectedQty)
    accepted.text = acceptedQty.toString()

    val kind = ReceivingCard.state(expectedQty, acceptedQty)
    val warning = kind == ReceivingCard.StateKind.SURPLUS
    val accentColor = if (warning) R.color.tds_warning else R.color.tds_text
    accepted.setTextColor(activity.getColor(accentColor))
    // The delta comes from this scan's own quantity, not from acceptedQty. The headline figure and
    // its companion can therefore differ.
    delta.text = ReceivingCard.delta(scan.qty, kind)
    // Unlike the Accepted figure, which falls back to neutral text, the delta falls back to the
    // success colour.
    delta.setTextColor(activity.getColor(if (warning) R.color.tds_warning else R.color.tds_success))

    // This reads name.text, so it must run after the title is set above. Otherwise the description
    // would name the previous product.
    photo.contentDescription = activity.getString(R.string.receiving_photo, name.text)
    ProductImages.load(activity, photo, scan.imageUrl, baseUrl, token)
  }

  /** Render the "Принято" / "Уникальных" counters with the totals as given. */
  fun bindCounters(
    total: TextView,
    totalLabel: TextView,
    unique: TextView,
    uniqueLabel: TextView,
    acceptedTotal: Int,
    uniqueTotal: Int
  ) {
    total.text = acceptedTotal.toString()
    unique.text = uniqueTotal.toString()
    totalLabel.text = "шт принято".uppercase()
    uniqueLabel.text = "уникальных".uppercase()
  }

  /**
   * Render the current-pallet plate: the scanned pallet barcode and active cell, visible only when
   * [ReceivingSteps.palletPlate] has something to show. The caption stays a fixed instruction.
   */
  fun bindPallet(
    activity: Activity,
    plate: View,
    barcode: TextView,
    location: TextView,
    hint: TextView,
    palletBarcode: String,
    cellBarcode: String
  ) {
    // Visibility follows palletPlate's output, but the texts below are still written while the
    // plate is hidden.
    plate.visibility =
      if (ReceivingSteps.palletPlate(palletBarcode, cellBarcode).isEmpty()) View.GONE else View.VISIBLE
    barcode.text = palletBarcode.trim()
    // A blank or whitespace-only cell shows a dash instead of an empty line.
    location.text = cellBarcode.trim().ifEmpty { "—" }
    hint.text = "Активный короб / паллета. Сканируйте товары в этот контейнер."
  }

  /**
   * Drive the "begin" checklist card. It shows only until a pallet is captured, then hides. The
   * live line is a fixed reminder that the scanner is active.
   */
  fun bindSteps(
    activity: Activity,
    card: View,
    title: TextView,
    container: LinearLayout,
    live: TextView,
    palletBarcode: String,
    cellBarcode: String
  ) {
    val steps = ReceivingSteps.start(palletBarcode, cellBarcode)
    // Visibility depends only on the trimmed pallet barcode, not on the steps. The rows are
    // rebuilt even when the card is hidden.
    card.visibility = if (palletBarcode.trim().isEmpty()) View.VISIBLE else View.GONE

    title.text = "Чтобы начать приёмку:"
    live.text = "Сканер активен — поднесите ТСД к ШК"

    // Rows are cleared before every rebuild. Without this, each bind would append another copy of
    // the checklist.
    container.removeAllViews()
    for (step in steps) {
      container.addView(stepRow(activity, step))
    }
  }

  /**
   * Render the Last Scans feed: title + one row per scan in the given order, or the empty line
   * when nothing's been scanned yet.
   */
  fun bindFeed(
    activity: Activity,
    title: TextView,
    empty: TextView,
    container: LinearLayout,
    scans: List<ReceivingCard.Scan>,
    baseUrl: String?,
    token: String?
  ) {
    title.text = "Последние товары".uppercase()
    // The feed is rebuilt from scratch each time, so the list is the only source of rows. An empty
    // list leaves just the empty line visible.
    container.removeAllViews()
    empty.text = "Ещё ничего не отсканировано."
    empty.visibility = if (scans.isEmpty()) View.VISIBLE else View.GONE

    for (scan in scans) {
      container.addView(feedRow(activity, scan, baseUrl, token))
    }
  }

  /** One Last Scans row: 60dp thumbnail, name + barcode + alternate codes, then the big qty. */
  private fun feedRow(
    activity: Activity,
    scan: ReceivingCard.Scan,
    baseUrl: String?,
    token: String?
  ): LinearLayout {
    val row = LinearLayout(activity)
    row.orientation = LinearLayout.HORIZONTAL
    row.gravity = Gravity.CENTER_VERTICAL
    row.background = GradientDrawable().apply {
      cornerRadius = dp(activity, 14).toFloat()
      setColor(activity.getColor(R.color.tds_surface))
      setStroke(dp(activity, 1), activity.getColor(R.color.tds_border))
    }
    row.setPadding(dp(activity, 10), dp(activity, 10), dp(activity, 10), dp(activity, 10))
    row.layoutParams = LinearLayout.LayoutParams(
      LinearLayout.LayoutParams.MATCH_PARENT,
      LinearLayout.LayoutParams.WRAP_CONTENT
    ).apply { bottomMargin = dp(activity, 8) }

    val photo = ImageView(activity).apply {
      layoutParams = LinearLayout.LayoutParams(dp(activity, 60), dp(activity, 60)).apply {
        marginEnd = dp(activity, 10)
      }
      scaleType = ImageView.ScaleType.CENTER_CROP
      setBackgroundResource(R.drawable.tds_muted)
      // This uses the same title variant as the name label below, so the description matches the
      // visible text.
      contentDescription = activity.getString(R.string.receiving_photo, ReceivingCard.title(scan, true))
    }
    ProductImages.load(activity, photo, scan.imageUrl, baseUrl, token)
    row.addView(photo)

    val copy = LinearLayout(activity).apply {
      orientation = LinearLayout.VERTICAL
      // Zero width with weight 1 makes the text column take the leftover space, pinning the
      // quantity to the row's end.
      layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
    }
    copy.addView(label(activity, ReceivingCard.title(scan, true), 14f, R.color.tds_text, bold = true))
    // The row is gated on barcodeLine, but the label shows the trimmed raw barcode.
    if (ReceivingCard.barcodeLine(scan).isNotEmpty()) {
      copy.addView(barcodeLabel(activity, scan.barcode.trim()))
    }
    val other = ReceivingCard.otherBarcodesLine(scan)
    if (other.isNotEmpty()) {
      copy.addView(label(activity, other, 11f, R.color.tds_muted))
    }
    row.addView(copy)

    row.addView(
      label(activity, ReceivingCard.feedQty(scan).toString(), 16f, R.color.tds_text, bold = true).apply {
        layoutParams = LinearLayout.LayoutParams(
          LinearLayout.LayoutParams.WRAP_CONTENT,
          LinearLayout.LayoutParams.WRAP_CONTENT
        ).apply { marginStart = dp(activity, 8) }
      }
    )
    return row
  }

  /** One checklist row: a numbered state dot + the instruction. */
  private fun stepRow(activity: Activity, step: ReceivingSteps.Step): LinearLayout {
    val row = LinearLayout(activity)
    row.orientation = LinearLayout.HORIZONTAL
    row.gravity = Gravity.TOP
    row.layoutParams = LinearLayout.LayoutParams(
      LinearLayout.LayoutParams.MATCH_PARENT,
      LinearLayout.LayoutParams.WRAP_CONTENT
    ).apply { bottomMargin = dp(activity, 8) }

    row.addView(TextView(activity).apply {
      text = step.number.toString()
      textSize = 12f
      typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
      // The number is drawn in the surface colour so it reads against the filled dot.
      setTextColor(activity.getColor(R.color.tds_surface))
      gravity = Gravity.CENTER
      background = GradientDrawable().apply {
        shape = GradientDrawable.OVAL
        setColor(dot(activity, step.state))
      }
      layoutParams = LinearLayout.LayoutParams(dp(activity, 24), dp(activity, 24)).apply {
        marginEnd = dp(activity, 10)
      }
    })

    row.addView(label(activity, step.text, 13f, R.color.tds_text).apply {
      layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
    })
    return row
  }

  /** The SKU line: a bold monospace accent. */
  private fun barcodeLabel(activity: Activity, code: String): TextView {
    val span = SpannableStringBuilder(code).apply {
      // The span covers the whole code. Exclusive-exclusive means text later inserted at either
      // edge is not bolded.
      setSpan(StyleSpan(Typeface.BOLD), 0, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    }
    // Bold comes from the span. The typeface set here only switches the family to monospace.
    return label(activity, span, 16f, R.color.tds_accent).apply { typeface = Typeface.MONOSPACE }
  }

  /** Green when the step is done, the accent when it's the live wait, muted when still to do. */
  private fun dot(activity: Activity, state: ReceivingSteps.State): Int = when (state) {
    ReceivingSteps.State.DONE -> activity.getColor(R.color.tds_success)
    ReceivingSteps.State.WAIT -> activity.getColor(R.color.tds_accent)
    ReceivingSteps.State.TODO -> activity.getColor(R.color.tds_muted_bg)
  }

  /**
   * The result is truncated, not rounded. For example, 10dp at density 2.75 gives 27px, and 14dp
   * at 1.5 gives 21px.
   */
  private fun dp(activity: Activity, value: Int): Int =
    (value * activity.resources.displayMetrics.density).toInt()

  private fun label(
    activity: Activity,
    value: CharSequence,
    size: Float,
    colorRes: Int,
    bold: Boolean = false
  ): TextView =
    TextView(activity).apply {
      text = value
      textSize = size
      setTextColor(activity.getColor(colorRes))
      if (bold) typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
      setPadding(0, dp(activity, 2), 0, dp(activity, 2))
    }
}
