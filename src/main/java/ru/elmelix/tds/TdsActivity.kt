/*
 * Base activity for the app's screens that applies the stored theme, reports lifecycle and touch
 * events to diagnostics, re-arms the update schedule and sends the user to login when the session
 * expires. A forced night mode is baked into the base context before onCreate sets the matching
 * theme, and onResume/onPause register and drop the session-expiry listener. The setContentView
 * override wires shared widgets after every layout inflation: a theme button, a support report
 * button, a back button, a result info dialog, menu button descriptions and the scan input field.
 * Each widget is looked up by id, so a layout without it skips that step.
 */
package ru.elmelix.tds

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

import ru.elmelix.tds.core.PickQueueRecovery
import ru.elmelix.tds.core.SessionExpiry
import ru.elmelix.tds.core.SupportPendingCount
import ru.elmelix.tds.core.nightModeOverride

open class TdsActivity : Activity() {
    /**
     * Posts to the UI thread so the login switch runs there, whatever thread SessionExpiry calls
     * it on.
     */
    private val expiryListener: (Int) -> Unit = { status ->
        runOnUiThread { openLoginForExpiredSession(status) }
    }

    /**
     * A null override keeps the system configuration; otherwise only the night bits of uiMode are
     * replaced.
     */
    override fun attachBaseContext(newBase: Context) {
        val night = ThemePreference.read(newBase).nightModeOverride()
        if (night == null) {
            super.attachBaseContext(newBase)
            return
        }
        val config = Configuration(newBase.resources.configuration).apply {
            // With uiMode 0x11 (normal, night no) and night true, masking 0x30 leaves 0x01 and
            // OR-ing NIGHT_YES 0x20 gives 0x21.
            uiMode = (uiMode and Configuration.UI_MODE_NIGHT_MASK.inv()) or
                if (night) Configuration.UI_MODE_NIGHT_YES else Configuration.UI_MODE_NIGHT_NO
        }
        super.attachBaseContext(newBase.createConfigurationContext(config))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme must be set before super.onCreate and any view inflation, or it has no effect.
        ThemePreference.apply(this)
        super.onCreate(savedInstanceState)
        // Diagnostics calls are wrapped so their failures never abort the activity.
        runCatching { TsdDiagnostics.initialize(this) }
        armUpdateSchedule()
        val lightTheme = !ThemePreference.isDark(this)
        // Light theme gets dark status bar icons; the navigation bar flag exists only from API 26,
        // and the dark theme clears both flags.
        window.decorView.systemUiVisibility =
            (if (lightTheme) View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR else 0) or
                (if (lightTheme && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR else 0)
        // The keyboard stays hidden on entry, and the window resizes when it does appear.
        window.setSoftInputMode(
            WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN or
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
        )
    }

    override fun onResume() {
        super.onResume()
        runCatching { TsdDiagnostics.resumed(this) }
        ThemePreference.syncButton(this)
        armUpdateSchedule()
        // Registered on resume so only the foreground activity reacts to expiry.
        SessionExpiry.listener = expiryListener
    }

    override fun onPause() {
        runCatching { TsdDiagnostics.paused(this) }
        // The identity check leaves alone a listener that another activity registered meanwhile.
        if (SessionExpiry.listener === expiryListener) SessionExpiry.listener = null
        super.onPause()
    }

    private fun openLoginForExpiredSession(status: Int) {
        // Login itself never relaunches login, and a dying activity does nothing.
        if (this is LoginActivity || isFinishing || isDestroyed) return
        // The session is cleared before login opens, so the new screen starts logged out.
        Session(this).clear()
        startActivity(
            Intent(this, LoginActivity::class.java)
                .putExtra("expired", true)
                .putExtra("expiredStatus", status)
        )
        finish()
    }

    private fun armUpdateSchedule() {
        UpdateScheduler.armNext(this)
    }

    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        runCatching { TsdDiagnostics.touch(this, event) }
        return super.dispatchTouchEvent(event)
    }

    override fun setContentView(layoutResID: Int) {
        super.setContentView(layoutResID)
        ThemePreference.syncButton(this)
        findViewById<Button>(R.id.supportReport)?.setOnClickListener {
            SupportReportDialog.show(this, { supportPendingCount() }) {
                // Without a support owner the preview lines are an empty list.
                val owner = TsdDiagnostics.supportOwner() ?: return@show emptyList()
                val store = PrefsPickQueueStore(this)
                PickQueueRecovery.previewLines(store.load(), owner)
            }
        }
        findViewById<Button>(R.id.back)?.let { back ->
            if (this is HomeActivity || this is LoginActivity) back.visibility = android.view.View.GONE
            else back.setOnClickListener { onBackPressed() }
        }
        // Only result views limited to four lines get the info icon and a tap to read the full
        // text.
        findViewById<TextView>(R.id.result)?.takeIf { it.maxLines == 4 }?.let { result ->
            result.setCompoundDrawablesRelativeWithIntrinsicBounds(
                null,
                null,
                getDrawable(android.R.drawable.ic_menu_info_details)?.mutate()?.apply { setTint(getColor(R.color.tds_accent)) },
                null
            )
            // This padding is in pixels, not dp.
            result.compoundDrawablePadding = 8
            result.setOnClickListener {
                android.app.AlertDialog.Builder(this)
                    .setTitle(R.string.work_scan_response)
                    .setMessage(result.text)
                    .setPositiveButton(R.string.work_continue, null)
                    .setOnDismissListener { ScanFeedback.focus(this) }
                    .show()
            }
        }
        // Menu buttons found in the layout get their description as a smaller second line.
        listOf(
            R.id.arrival to R.string.home_arrival_description,
            R.id.receiving to R.string.home_receiving_description,
            R.id.receivingV2 to R.string.home_receiving_v2_description,
            R.id.placementItems to R.string.home_placement_items_description,
            R.id.putaway to R.string.home_putaway_description,
            R.id.move to R.string.home_move_description,
            R.id.inventory to R.string.home_inventory_description,
            R.id.packing to R.string.home_packing_description,
            R.id.kizDuplicate to R.string.home_kiz_duplicate_description,
            R.id.shipout to R.string.home_shipout_description,
            R.id.picking to R.string.home_picking_description,
            R.id.testScan to R.string.home_scanner_description
        ).forEach { (buttonId, descriptionId) ->
            findViewById<Button>(buttonId)?.let { button ->
                val title = button.text.toString().substringBefore("\n")
                val styled = android.text.SpannableString("$title\n${getString(descriptionId)}")
                // For title "Move" the span starts at 5, past the newline, and shrinks the
                // description to 75 percent.
                styled.setSpan(
                    android.text.style.RelativeSizeSpan(0.75f),
                    title.length + 1,
                    styled.length,
                    android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
                button.text = styled
            }
        }
        findViewById<EditText>(R.id.buffer)?.let { buffer ->
            // Done or hardware Enter presses the accept button.
            buffer.setOnEditorActionListener { _, action, event ->
                val hardwareEnter = event != null && event.keyCode == KeyEvent.KEYCODE_ENTER && event.action == KeyEvent.ACTION_DOWN
                // Since && binds first, this is (Done and not key-up) or hardware Enter down; a
                // Done key-up is ignored so one press clicks accept once.
                if (action == EditorInfo.IME_ACTION_DONE && event?.action != KeyEvent.ACTION_UP || hardwareEnter) {
                    findViewById<Button>(R.id.accept)?.performClick()
                    true
                } else {
                    false
                }
            }
            // Focus goes to the field for scanner input without opening the keyboard.
            buffer.showSoftInputOnFocus = false
            buffer.requestFocus()
            // Hiding is posted so it runs once the view has a window token.
            buffer.post {
                val input = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
                input.hideSoftInputFromWindow(buffer.windowToken, 0)
            }
            // A tap lets the user open the keyboard explicitly.
            buffer.setOnClickListener {
                buffer.showSoftInputOnFocus = true
                (getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager)
                    .showSoftInput(buffer, InputMethodManager.SHOW_IMPLICIT)
            }
        }
    }

    /**
     * Subclasses override this to give the support dialog a pending count; the default gives none.
     */
    protected open fun supportPendingCount(): SupportPendingCount? = null
}
