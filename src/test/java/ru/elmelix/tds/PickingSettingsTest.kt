/*
 * Checks that the mode chosen on the picking settings screen changes how the queue behaves. In
 * phone-with-camera mode, the queue shows a camera scan button, and the code returned from the
 * camera screen is counted as a scan of the selected card. In phone-without-camera mode, that
 * button is gone and tapping a card opens the order screen directly. The settings activity stays
 * open across both parts, so the second mode is set on the same screen and a fresh queue is opened
 * afterwards.
 */
package ru.elmelix.tds

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class PickingSettingsTest : AppTest() {
    private fun textOf(v: View): String = buildString {
        if (v is TextView) appendLine(v.text)
        if (v is ViewGroup) for (i in 0 until v.childCount) append(textOf(v.getChildAt(i)))
    }

    private fun tapCard(queue: PickingActivity, text: String) {
        val list = queue.findViewById<LinearLayout>(R.id.orders)
        (0 until list.childCount).map { list.getChildAt(it) }.first { textOf(it).contains(text) }.performClick()
    }

    private fun openQueue(home: HomeActivity): PickingActivity {
        click(home, R.id.picking)
        return (next(home) as PickingActivity).also { waitForText(it, "Взять") }
    }

    @Test
    fun cameraModeScansThroughTheCameraAndPhoneModeOpensTheOrderOnTap() {
        val home = signIn()
        // Makes the package manager report a camera before settings opens, so the camera mode has
        // a camera to use.
        shadowOf(home.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true)
        click(home, R.id.pickingSettings)
        val settings = next(home)
        click(settings, R.id.modePhoneCamera)
        assertEquals("Сейчас: Телефон с камерой", settings.findViewById<TextView>(R.id.modeHint).text.toString())
        assertTrue(settings.findViewById<Button>(R.id.modePhoneCamera).isSelected)

        val queue = openQueue(home)
        assertEquals(View.VISIBLE, queue.findViewById<Button>(R.id.cameraScan).visibility)
        tapCard(queue, "Кружка")
        click(queue, R.id.cameraScan)
        val camera = shadowOf(queue).nextStartedActivityForResult
        assertEquals(CameraScanActivity::class.java.name, camera.intent.component!!.className)
        shadowOf(queue).receiveResult(camera.intent, Activity.RESULT_OK, Intent().putExtra(CameraScanActivity.EXTRA_CODE, "4601234567916"))
        waitFor("camera scan counted") {
            synchronized(standIn) {
                standIn.tenant(CABINET).getAsJsonArray("orders").map { it.asJsonObject }
                    .first { it.get("id").asInt == 9002 }.getAsJsonArray("lines")[0].asJsonObject.get("picked").asInt == 1
            }
        }

        // The mode change on the still-open settings screen affects only queues opened after it,
        // hence the new queue below.
        click(settings, R.id.modePhoneNoCamera)
        assertEquals("Сейчас: Телефон без камеры", settings.findViewById<TextView>(R.id.modeHint).text.toString())
        val phone = openQueue(home)
        assertEquals(View.GONE, phone.findViewById<Button>(R.id.cameraScan).visibility)
        tapCard(phone, "Набор ложек")
        assertEquals(PickingOrderActivity::class.java.name, shadowOf(phone).nextStartedActivity.component!!.className)
    }
}
