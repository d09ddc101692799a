/*
 * Builds and styles the views of a shipout screen in code: a close button, a result title and
 * body, a handover list, and one selectable card per supply. Every function takes the Activity for
 * colours and pixel density, and gets its display text from ShipoutBoard. Selection state stays
 * with the caller: cards only report a wanted toggle through callbacks and never restyle
 * themselves, so the caller must rebuild or rebind them to show a change.
 */
package ru.elmelix.tds

import android.app.Activity
import android.content.res.ColorStateList
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView
import ru.elmelix.tds.core.ShipoutBoard
import ru.elmelix.tds.core.ShipoutSupply

object ShipoutCards {

    fun bindCloseButton(
        activity: Activity,
        button: Button,
        why: TextView,
        selectedCount: Int,
        enabled: Boolean,
        reason: String
    ) {
        // The label comes from ShipoutBoard for the selected count, and the enabled flag alone
        // picks the colours: enabled gets a danger fill and stroke with surface-coloured text,
        // disabled gets a muted background, a border stroke and muted text. A fresh rounded
        // drawable is made on each call.
        button.text = ShipoutBoard.closeButtonText(selectedCount)
        button.isEnabled = enabled
        button.setTextColor(activity.getColor(if (enabled) R.color.tds_surface else R.color.tds_muted))
        button.background = GradientDrawable().apply {
            cornerRadius = activity.dp(12).toFloat()
            setColor(activity.getColor(if (enabled) R.color.tds_danger else R.color.tds_muted_bg))
            setStroke(activity.dp(1), activity.getColor(if (enabled) R.color.tds_danger else R.color.tds_border))
        }
        // The reason is written whether or not the button is enabled, so the caller decides what
        // it shows in each state.
        why.text = reason
    }

    fun bindResult(
        activity: Activity,
        titleView: TextView,
        fromServer: Boolean,
        title: String,
        body: String,
        failed: Boolean
    ) {
        // When the result is not from the server, the title is hidden with GONE so it takes no
        // space, but its text and colour are still updated. A failed result picks the warning
        // colour, otherwise success.
        titleView.visibility = if (fromServer) View.VISIBLE else View.GONE
        titleView.text = title
        titleView.setTextColor(activity.getColor(if (failed) R.color.tds_warning else R.color.tds_success))
        // The body goes to a view looked up by id instead of a parameter, so the activity's layout
        // must contain a TextView with the id result.
        activity.findViewById<TextView>(R.id.result).text = body
    }

    fun bindHandover(
        activity: Activity,
        container: LinearLayout,
        supplies: List<ShipoutSupply>,
        onHandover: (ShipoutSupply) -> Unit
    ) {
        // Clearing first means each call replaces the previous rows instead of appending. An empty
        // list leaves the container empty.
        container.removeAllViews()
        supplies.forEach { supply ->
            val row = LinearLayout(activity).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                setPadding(0, activity.dp(6), 0, activity.dp(6))
            }
            val text = LinearLayout(activity).apply {
                orientation = LinearLayout.VERTICAL
                // Zero width with weight 1 lets the text column take whatever width the fixed-size
                // button leaves.
                layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
            }
            text.addView(activity.label(ShipoutBoard.title(supply), 15f, R.color.tds_text, true))
            text.addView(activity.label(ShipoutBoard.subtitle(supply), 12f, R.color.tds_muted))
            row.addView(text)
            val button = Button(activity).apply {
                this.text = "Отметить передачу"
                textSize = 13f
                isAllCaps = false
                typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
                setTextColor(activity.getColor(R.color.tds_text))
                background = GradientDrawable().apply {
                    cornerRadius = activity.dp(12).toFloat()
                    setColor(activity.getColor(R.color.tds_surface))
                    setStroke(activity.dp(1), activity.getColor(R.color.tds_border))
                }
                layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, activity.dp(44))
                // Each listener captures its own supply, so a tap reports the row it belongs to.
                setOnClickListener { onHandover(supply) }
            }
            row.addView(button)
            container.addView(row)
        }
    }

    fun supplyCard(
        activity: Activity,
        supply: ShipoutSupply,
        selected: Boolean,
        onToggle: (Boolean) -> Unit
    ): LinearLayout {
        // Whether the supply is selectable gates both click handlers and the checkbox's enabled
        // state.
        val ok = ShipoutBoard.selectable(supply)
        // Not selectable gives muted; selectable and readyToClose gives success; any other
        // selectable supply gives warning. The same colour feeds the card stroke and the status
        // pill.
        val color = when {
            !ok -> R.color.tds_muted
            supply.readyToClose -> R.color.tds_success
            else -> R.color.tds_warning
        }
        val card = LinearLayout(activity).apply {
            orientation = LinearLayout.HORIZONTAL
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { bottomMargin = activity.dp(10) }
            background = RippleDrawable(
                ColorStateList.valueOf(activity.getColor(R.color.tds_ripple)),
                GradientDrawable().apply {
                    setColor(activity.getColor(R.color.tds_surface))
                    cornerRadius = activity.dp(16).toFloat()
                    // A selected card gets a 2dp stroke, an unselected one 1dp.
                    setStroke(activity.dp(if (selected) 2 else 1), activity.getColor(color))
                },
                null
            )
            setPadding(activity.dp(12), activity.dp(10), activity.dp(12), activity.dp(10))
            isClickable = true
            isFocusable = true
            // A tap on the card asks for the opposite of the selected value this card was built
            // with, not the checkbox's live state. Taps on cards that cannot be selected are
            // ignored.
            setOnClickListener { if (ok) onToggle(!selected) }
            minimumHeight = activity.dp(88)
        }
        val check = CheckBox(activity).apply {
            isChecked = selected
            isEnabled = ok
            contentDescription = ShipoutBoard.title(supply)
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                gravity = Gravity.CENTER_VERTICAL
                marginEnd = activity.dp(6)
            }
            // CheckBox flips isChecked before calling the click listener, so this reports the new
            // state. While the card matches the caller's state, this is the same value as the card
            // tap.
            setOnClickListener { if (ok) onToggle(isChecked) }
        }
        card.addView(check)

        val body = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
        }
        val titleRow = LinearLayout(activity).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL }
        titleRow.addView(TextView(activity).apply {
            text = ShipoutBoard.title(supply)
            textSize = 17f
            typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
            setTextColor(activity.getColor(R.color.tds_text))
            layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
        })
        val platformName = ShipoutBoard.platformName(supply.platform)
        // The platform pill is added only when ShipoutBoard returns a non-empty name.
        if (platformName.isNotEmpty()) {
            titleRow.addView(activity.pill(platformName, R.color.tds_accent, R.color.tds_accent_soft))
        }
        body.addView(titleRow)
        body.addView(activity.label(ShipoutBoard.subtitle(supply), 13f, R.color.tds_muted).apply {
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        })
        val statusRow = LinearLayout(activity).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL }
        statusRow.addView(activity.label(ShipoutBoard.ordersLine(supply), 13f, R.color.tds_text))
        statusRow.addView(activity.pill(ShipoutBoard.pill(supply), color, softFor(color)))
        body.addView(statusRow)
        // The places line appears only for a positive count, so zero or negative counts add
        // nothing.
        if (supply.trbxCount > 0) {
            body.addView(activity.label("мест: ${supply.trbxCount}", 12f, R.color.tds_muted))
        }
        val reason = ShipoutBoard.blockReason(supply)
        // The block reason and the partial note each add a line only when their text is non-empty,
        // so a card can end with zero, one or two extra lines.
        if (reason.isNotEmpty()) body.addView(activity.label(reason, 13f, R.color.tds_warning, true))
        val partial = ShipoutBoard.partialNote(supply)
        if (partial.isNotEmpty()) body.addView(activity.label(partial, 12f, R.color.tds_muted))
        card.addView(body)
        return card
    }

    // Background colour matching a status colour
    private fun softFor(colorRes: Int): Int = when (colorRes) {
        // Any other colour, including muted, falls back to the muted background, which covers the
        // three colours supplyCard can choose.
        R.color.tds_success -> R.color.tds_success_soft
        R.color.tds_warning -> R.color.tds_warning_soft
        else -> R.color.tds_muted_bg
    }

    private fun Activity.label(text: CharSequence, sp: Float, color: Int, bold: Boolean = false): TextView =
        TextView(this).apply {
            this.text = text
            textSize = sp
            setTextColor(getColor(color))
            // Bold means the medium sans-serif face, not a bold style. Without it the TextView
            // keeps its default typeface.
            if (bold) typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
            setPadding(0, dp(2), 0, dp(2))
        }

    private fun Activity.pill(text: String, color: Int, soft: Int): TextView =
        TextView(this).apply {
            this.text = text
            textSize = 11f
            typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
            setTextColor(getColor(color))
            background = GradientDrawable().apply {
                cornerRadius = dp(12).toFloat()
                setColor(getColor(soft))
                setStroke(dp(1), getColor(color))
            }
            setPadding(dp(10), dp(3), dp(10), dp(3))
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                marginStart = dp(6)
            }
        }

    /**
     * Scales by screen density and truncates toward zero. For example, 12 at density 2.625 gives
     * 31.5, which becomes 31 pixels.
     */
    private fun Activity.dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()
}
