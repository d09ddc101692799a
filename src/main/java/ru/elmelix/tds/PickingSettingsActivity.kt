/*
 * Lets the user choose one of three picking modes, saving each choice through
 * PickingModePreference and redrawing the buttons so the active one is ticked. The hint text names
 * the active mode. If no camera is available, the phone-camera button is disabled and shows an
 * unavailable label.
 */
package ru.elmelix.tds

import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import ru.elmelix.tds.core.PickingMode

class PickingSettingsActivity : TdsActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_picking_settings)
        val hint = findViewById<TextView>(R.id.modeHint)
        // Linked map keeps the buttons in this order for the render loop.
        val buttons = linkedMapOf(
            PickingMode.TSD to findViewById<Button>(R.id.modeTsd),
            PickingMode.PHONE_CAMERA to findViewById<Button>(R.id.modePhoneCamera),
            PickingMode.PHONE_NO_CAMERA to findViewById<Button>(R.id.modePhoneNoCamera),
        )
        buttons.getValue(PickingMode.PHONE_CAMERA).apply {
            if (!PickingModePreference.cameraAvailable(this@PickingSettingsActivity)) {
                isEnabled = false
                text = getString(R.string.picking_setting_camera_unavailable)
            }
        }
        fun label(mode: PickingMode): String = when (mode) {
            PickingMode.TSD -> getString(R.string.picking_setting_tsd)
            PickingMode.PHONE_CAMERA -> getString(R.string.picking_setting_phone_camera)
            PickingMode.PHONE_NO_CAMERA -> getString(R.string.picking_setting_phone_no_camera)
        }
        fun render(mode: PickingMode) {
            buttons.forEach { (key, button) ->
                val active = key == mode
                button.isSelected = active
                // When no camera is available, the camera button keeps its unavailable label; only
                // its selected state changes.
                if (key != PickingMode.PHONE_CAMERA ||
                    PickingModePreference.cameraAvailable(this)
                ) button.text = if (active) "✓ ${label(key)}" else label(key)
            }
            hint.text = getString(R.string.picking_setting_hint, label(mode))
        }
        buttons.forEach { (mode, button) ->
            button.setOnClickListener {
                // The choice is saved first, then the same mode is rendered, so the screen matches
                // what is stored.
                PickingModePreference.write(this, mode)
                render(mode)
            }
        }
        // Opens showing the stored mode.
        render(PickingModePreference.read(this))
    }
}
