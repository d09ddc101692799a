/*
 * Saves and restores the picking scan mode in the "tds-session" shared preferences, and wires the
 * two mode buttons so that a tap saves the choice, updates which button is selected and notifies
 * the caller. Both click listeners share the current mode captured in bind.
 */
package ru.elmelix.tds

import android.app.Activity
import android.content.Context
import android.widget.Button
import ru.elmelix.tds.core.PickScanMode
import ru.elmelix.tds.core.buttonLabel

internal object PickModePreference {
    /**
     * A missing key passes null to fromStorage, so the result for a first launch or an
     * unrecognised value depends entirely on fromStorage.
     */
    fun read(context: Context): PickScanMode? =
        PickScanMode.fromStorage(
            context.getSharedPreferences("tds-session", Context.MODE_PRIVATE)
                .getString(PickScanMode.storageKey(), null),
        )

    fun write(context: Context, mode: PickScanMode) {
        context.getSharedPreferences("tds-session", Context.MODE_PRIVATE)
            .edit()
            .putString(PickScanMode.storageKey(), mode.storageValue())
            .apply()
    }

    fun bind(activity: Activity, initial: PickScanMode, onPick: (PickScanMode) -> Unit) {
        // Because both listeners share current, tapping the selected button does nothing, while
        // pressing QTY when SINGLE is current saves QTY, selects it and calls onPick once.
        var current = initial
        mapOf(
            PickScanMode.SINGLE to activity.findViewById<Button>(R.id.scanModeSingle),
            PickScanMode.QTY to activity.findViewById<Button>(R.id.scanModeQty),
        ).forEach { (mode, button) ->
            button.contentDescription = activity.getString(R.string.picking_mode_hint, mode.buttonLabel())
            button.setOnClickListener {
                if (mode == current) return@setOnClickListener
                current = mode
                write(activity, mode)
                sync(activity, mode)
                onPick(mode)
            }
        }
        // Marks the initial mode as selected without saving it or calling onPick.
        sync(activity, current)
    }

    fun sync(activity: Activity, current: PickScanMode) {
        // For either mode, exactly one of the two buttons ends up selected.
        activity.findViewById<Button>(R.id.scanModeSingle).isSelected = current == PickScanMode.SINGLE
        activity.findViewById<Button>(R.id.scanModeQty).isSelected = current == PickScanMode.QTY
    }
}
