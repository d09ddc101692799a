/*
 * Shortens the labels of the home screen's existing action buttons, adds a hidden shortcut panel
 * after the resume button and a setup button after the picking settings button, and fills the
 * panel from a profile kept per owner scope. install must run first, because refresh uses the
 * panel and setup button that install creates. Setup goes from chooseProfile, sometimes through
 * chooseCustom, to save, which writes through the store and then calls refresh. Each dialog step
 * and each shortcut tap checks the owner and base URL again against the values captured earlier;
 * on a mismatch it refreshes and shows a toast instead of acting.
 */
package ru.elmelix.tds

import android.app.AlertDialog
import android.content.Context
import android.text.TextUtils
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

/** Adds an owner-scoped quick-shortcut panel to the home screen. The shortcuts
 * never act on their own; a tap is forwarded to the matching original button. */
class HomeShortcutController(
    private val activity: HomeActivity,
) {
    /**
     * Each scope gets its own preferences file holding one "profile" string; commit writes
     * synchronously and returns whether the write succeeded, and that Boolean is what the write
     * callback returns.
     */
    private val store = ScopedHomeShortcuts(
        owner = ::owner,
        read = { scope ->
            activity.getSharedPreferences("home_shortcuts_v1_$scope", Context.MODE_PRIVATE)
                .getString("profile", null)
        },
        write = { scope, raw ->
            activity.getSharedPreferences("home_shortcuts_v1_$scope", Context.MODE_PRIVATE)
                .edit().putString("profile", raw).commit()
        },
    )
    /**
     * Maps action keys to the existing buttons in insertion order; install fills it, and shortcut
     * taps and custom labels read it.
     */
    private val originals = linkedMapOf<String, Button>()
    private lateinit var panel: LinearLayout
    private lateinit var configure: Button
    /**
     * The open setup dialog and the owner it was opened for, so refresh can close a dialog that
     * belongs to a previous owner.
     */
    private var activeDialog: AlertDialog? = null
    private var dialogOwner: String? = null

    private fun owner(): String? = PrefsSourceSwitchPending.owner(activity)
    private fun baseUrl(): String = Session(activity).baseUrl.orEmpty()
    /**
     * Rounds to the nearest pixel; for example, 4 dp at density 2.625 gives 10.5, plus 0.5 is
     * 11.0, which becomes 11.
     */
    private fun dp(value: Int): Int = (value * activity.resources.displayMetrics.density + 0.5f).toInt()
    private fun message(id: Int) = Toast.makeText(activity, id, Toast.LENGTH_SHORT).show()

    /**
     * minHeight and minimumHeight are separate constraints on TextView and View, so both are set
     * to keep the 56 dp floor.
     */
    private fun button(): Button = Button(activity, null, 0, R.style.HomeAction).apply {
        minHeight = dp(56)
        minimumHeight = dp(56)
        textSize = 16f
        isAllCaps = false
        maxLines = 3
        layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT,
        ).apply { topMargin = dp(4) }
    }

    private fun polishOriginalLabels() {
        val originalIds = intArrayOf(
            R.id.picking, R.id.resumeWork, R.id.arrival,
            R.id.receiving, R.id.putaway, R.id.move, R.id.inventory,
            R.id.receivingV2, R.id.placementItems, R.id.packing, R.id.health,
            R.id.kizDuplicate, R.id.pickingSettings, R.id.fboShipping,
            R.id.noDealShipment,
            R.id.shipout, R.id.testScan, R.id.update, R.id.logout,
        )
        originalIds.forEach { id ->
            val item = activity.findViewById<Button>(id)
            val fullName = item.text.toString()
            // Keeps the full name for accessibility before the text is shortened. It is set when
            // empty or when the text is no longer the short form of the kept name, so repeated
            // calls never replace it with the short label but new text is picked up.
            val kept = item.contentDescription?.toString()
            if (kept.isNullOrEmpty() || HomeShortcutPolicy.primaryLabel(kept) != fullName) {
                item.contentDescription = fullName
            }
            item.text = HomeShortcutPolicy.primaryLabel(fullName)
            // Allows two lines and ends overflowing text with an ellipsis.
            item.maxLines = 2
            item.ellipsize = TextUtils.TruncateAt.END
        }
    }

    fun install() {
        polishOriginalLabels()
        // Pairs action keys with ids by position, so this id list must follow the order of
        // HomeShortcutPolicy.actions; zip drops any extra entries on the longer side.
        HomeShortcutPolicy.actions.zip(
            listOf(
                R.id.inventory, R.id.health, R.id.packing, R.id.kizDuplicate,
                R.id.arrival,
                R.id.receivingV2, R.id.receiving, R.id.putaway, R.id.placementItems,
                R.id.move, R.id.fboShipping, R.id.noDealShipment,
            ),
        ).forEach { (action, id) -> originals[action] = activity.findViewById(id) }

        val resume = activity.findViewById<Button>(R.id.resumeWork)
        val parent = resume.parent as LinearLayout
        panel = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            visibility = View.GONE
        }
        // Inserted directly after the resume button in the same parent and left GONE until refresh
        // adds at least one shortcut.
        parent.addView(panel, parent.indexOfChild(resume) + 1,
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
            ))

        val settings = activity.findViewById<Button>(R.id.pickingSettings)
        val footer = settings.parent as LinearLayout
        configure = button().apply {
            text = activity.getString(R.string.home_shortcuts_setup)
            setOnClickListener { chooseProfile() }
        }
        footer.addView(configure, footer.indexOfChild(settings) + 1)
        refresh()
    }

    fun refresh() {
        polishOriginalLabels()
        val currentOwner = owner()
        // Only a dialog opened for another owner is closed; its dismiss listener clears
        // activeDialog and dialogOwner.
        if (activeDialog != null && dialogOwner != currentOwner) activeDialog?.dismiss()
        val knownOwner = HomeShortcutPolicy.knownOwner(currentOwner)
        configure.isEnabled = knownOwner
        configure.contentDescription = activity.getString(
            if (knownOwner) R.string.home_shortcuts_setup else R.string.home_shortcuts_login_required,
        )
        // The panel is rebuilt from scratch each time, so no earlier button keeps an outdated
        // profile or tenant in its click listener.
        panel.removeAllViews()
        panel.visibility = View.GONE

        val bound = store.current() ?: return
        // A stored profile for a different owner, or one with no actions, leaves the panel hidden.
        if (bound.owner != currentOwner || bound.profile.actions.isEmpty()) return
        // Captured at build time so a tap can detect that the base URL changed after the panel was
        // drawn.
        val boundTenant = baseUrl()
        panel.addView(TextView(activity).apply {
            text = activity.getString(R.string.home_shortcuts_quick_heading)
            textSize = 13f
            setPadding(dp(8), dp(8), dp(8), 0)
        })
        for (action in bound.profile.actions) {
            val original = originals[action] ?: continue
            // Originals that are hidden or disabled get no shortcut, so a shortcut never leads to
            // a button the user could not press.
            if (original.visibility != View.VISIBLE || !original.isEnabled) continue
            panel.addView(button().apply {
                // Uses only the first line of the original's text, which polishOriginalLabels has
                // already shortened.
                text = original.text.toString().lineSequence().firstOrNull().orEmpty()
                contentDescription = activity.getString(
                    R.string.home_shortcuts_open_original,
                    text,
                )
                setOnClickListener {
                    if (baseUrl() != boundTenant) {
                        refresh()
                        message(R.string.home_shortcuts_changed)
                        return@setOnClickListener
                    }
                    // Checks again at tap time, with isShown also requiring every ancestor to be
                    // visible, before the click is forwarded to the original.
                    if (!HomeShortcutPolicy.canInvoke(
                            bound.owner, owner(), action,
                            original.visibility == View.VISIBLE && original.isShown,
                            original.isEnabled,
                        )
                    ) {
                        refresh()
                        message(R.string.home_shortcuts_changed)
                        return@setOnClickListener
                    }
                    original.performClick()
                }
            })
        }
        // Child 0 is the heading, so the panel is shown only when at least one shortcut button
        // follows it.
        if (panel.childCount > 1) panel.visibility = View.VISIBLE
    }

    private fun chooseProfile() {
        val ownerAtOpen = owner()
        // Unknown or missing owners cannot set up shortcuts, which matches the setup button being
        // disabled in refresh.
        if (ownerAtOpen == null || !HomeShortcutPolicy.knownOwner(ownerAtOpen)) {
            refresh()
            message(R.string.home_shortcuts_login_required)
            return
        }
        val tenantAtOpen = baseUrl()
        val kinds = listOf("picking", "packing", "receiving", "all", "custom")
        val labels = arrayOf(
            activity.getString(R.string.home_shortcuts_picking),
            activity.getString(R.string.home_shortcuts_packing),
            activity.getString(R.string.home_shortcuts_receiving),
            activity.getString(R.string.home_shortcuts_all),
            activity.getString(R.string.home_shortcuts_custom),
        )
        val current = store.current()?.takeIf { it.owner == ownerAtOpen }?.profile
        // Is -1 when there is no profile for this owner or its kind is not in the list; the dialog
        // then starts with nothing checked, and Save does nothing unless an item is picked.
        var selected = current?.kind?.let(kinds::indexOf) ?: -1
        val builder = AlertDialog.Builder(activity)
            .setTitle(R.string.home_shortcuts_dialog_title)
            .setSingleChoiceItems(labels, selected) { _, which -> selected = which }
            .setNegativeButton(android.R.string.cancel, null)
            .setPositiveButton(R.string.home_shortcuts_save) { _, _ ->
                if (owner() != ownerAtOpen || baseUrl() != tenantAtOpen) {
                    refresh()
                    message(R.string.home_shortcuts_changed)
                    return@setPositiveButton
                }
                val kind = kinds.getOrNull(selected) ?: return@setPositiveButton
                if (kind == "custom") {
                    chooseCustom(ownerAtOpen, tenantAtOpen, current?.actions.orEmpty())
                } else {
                    // Every kind in the list except "custom" is expected to have a preset, because
                    // the !! throws otherwise.
                    save(ownerAtOpen, tenantAtOpen, HomeShortcutPolicy.preset(kind)!!)
                }
            }
        showOwned(builder, ownerAtOpen)
    }

    private fun chooseCustom(ownerAtOpen: String, tenantAtOpen: String, initial: List<String>) {
        if (owner() != ownerAtOpen || baseUrl() != tenantAtOpen) { refresh(); return }
        val actions = HomeShortcutPolicy.actions
        // Passes the previous actions through custom, so the dialog starts from the same
        // cleaned-up set that custom would produce.
        val selected = HomeShortcutPolicy.custom(initial).actions.toMutableSet()
        val labels = actions.map { action ->
            originals.getValue(action).text.toString().lineSequence().firstOrNull().orEmpty()
        }.toTypedArray()
        val checked = actions.map(selected::contains).toBooleanArray()
        val builder = AlertDialog.Builder(activity)
            .setTitle(R.string.home_shortcuts_custom_title)
            .setMultiChoiceItems(labels, checked) { dialog, which, isChecked ->
                if (owner() != ownerAtOpen || baseUrl() != tenantAtOpen) {
                    dialog.dismiss()
                    refresh()
                    message(R.string.home_shortcuts_changed)
                } else if (isChecked && selected.size >= 2 && actions[which] !in selected) {
                    checked[which] = false
                    val alert = dialog as AlertDialog
                    alert.listView.post {
                        if (
                            alert.isShowing && owner() == ownerAtOpen &&
                            baseUrl() == tenantAtOpen && actions[which] !in selected
                        ) alert.listView.setItemChecked(which, false)
                    }
                    message(R.string.home_shortcuts_max_two)
                } else {
                    if (isChecked) selected += actions[which] else selected -= actions[which]
                }
            }
            .setNegativeButton(android.R.string.cancel, null)
            .setPositiveButton(R.string.home_shortcuts_save) { _, _ ->
                val profile = HomeShortcutPolicy.custom(actions.filter(selected::contains))
                save(ownerAtOpen, tenantAtOpen, profile)
            }
        showOwned(builder, ownerAtOpen)
    }

    private fun showOwned(builder: AlertDialog.Builder, ownerAtOpen: String) {
        if (owner() != ownerAtOpen) { refresh(); return }
        // Keeps only one setup dialog open at a time.
        activeDialog?.dismiss()
        val dialog = builder.create()
        activeDialog = dialog
        dialogOwner = ownerAtOpen
        dialog.setOnDismissListener {
            // The old dialog's dismiss listener can run after the new dialog has been stored, so
            // the fields are cleared only if they still refer to this dialog.
            if (activeDialog === dialog) {
                activeDialog = null
                dialogOwner = null
            }
        }
        dialog.show()
    }

    private fun save(ownerAtOpen: String, tenantAtOpen: String, profile: HomeShortcutPolicy.Profile) {
        // A changed tenant or a failed store write produces the same toast; refresh runs in every
        // case so the panel reflects whatever was stored.
        if (baseUrl() != tenantAtOpen || !store.save(ownerAtOpen, profile)) {
            message(R.string.home_shortcuts_changed)
        }
        refresh()
    }
}
