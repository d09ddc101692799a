package ru.elmelix.tds

import android.app.Activity
import android.content.res.ColorStateList
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import ru.elmelix.tds.core.MobileClientRef
import ru.elmelix.tds.core.ReceivingSession

/** Rows of the receiving list: an unfinished session to resume, or a client to start one for. */
object ReceivingList {

  fun sessionRow(activity: Activity, session: ReceivingSession, onClick: () -> Unit): View =
    row(
      activity,
      session.title,
      "${session.modeLabel} · ${session.totalScanned} ${activity.getString(R.string.receiving_row_accepted)}",
      activity.getString(R.string.receiving_row_resume),
      onClick,
    )

  fun clientRow(activity: Activity, client: MobileClientRef, onClick: () -> Unit): View =
    row(activity, client.name, "", activity.getString(R.string.receiving_row_start), onClick)

  /** A tappable card: title, optional meta line, and the action word pinned to the end. */
  private fun row(activity: Activity, title: String, meta: String, action: String, onClick: () -> Unit): View {
    val row = LinearLayout(activity).apply {
      orientation = LinearLayout.HORIZONTAL
      gravity = Gravity.CENTER_VERTICAL
      minimumHeight = dp(activity, 56)
      // With a null mask the ripple is clipped by the rounded base shape.
      background = RippleDrawable(
        ColorStateList.valueOf(activity.getColor(R.color.tds_ripple)),
        GradientDrawable().apply {
          cornerRadius = dp(activity, 12).toFloat()
          setColor(activity.getColor(R.color.tds_surface))
          setStroke(dp(activity, 1), activity.getColor(R.color.tds_border))
        },
        null,
      )
      setPadding(dp(activity, 14), dp(activity, 10), dp(activity, 14), dp(activity, 10))
      layoutParams = LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT,
        LinearLayout.LayoutParams.WRAP_CONTENT,
      ).apply { bottomMargin = dp(activity, 8) }
      isClickable = true
      isFocusable = true
      setOnClickListener { onClick() }
    }
    val text = LinearLayout(activity).apply {
      orientation = LinearLayout.VERTICAL
      layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
    }
    text.addView(label(activity, title, 15f, R.color.tds_text, bold = true))
    if (meta.isNotEmpty()) text.addView(label(activity, meta, 12f, R.color.tds_muted))
    row.addView(text)
    row.addView(
      label(activity, action, 14f, R.color.tds_accent, bold = true).apply {
        layoutParams = LinearLayout.LayoutParams(
          LinearLayout.LayoutParams.WRAP_CONTENT,
          LinearLayout.LayoutParams.WRAP_CONTENT,
        ).apply { marginStart = dp(activity, 8) }
      },
    )
    return row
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
