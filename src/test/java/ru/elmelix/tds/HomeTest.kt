/*
 * Checks the home screen: the cabinet and version labels, each button opening its activity, a
 * shipout button gated by the cabinet's fbsShipoutMobileEnabled setting, logout clearing the
 * session, and the continue button reopening the last opened receiving session until logout.
 */
package ru.elmelix.tds

import android.view.View
import android.widget.Button
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

class HomeTest : AppTest() {
    @Test
    fun showsCabinetAndVersionAndEveryButtonOpensItsScreen() {
        val app = RuntimeEnvironment.getApplication()
        // The version is set on Robolectric's package info before sign-in, so the home screen
        // reads 1.4.2.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).versionName = "1.4.2"
        val home = signIn()
        assertEquals("https://acme.cabinet.example", home.findViewById<TextView>(R.id.cabinet).text.toString())
        assertEquals(home.getString(R.string.home_version, "1.4.2"), home.findViewById<TextView>(R.id.version).text.toString())
        mapOf(
            R.id.arrival to ArrivalActivity::class.java,
            R.id.receiving to ReceivingActivity::class.java,
            R.id.putaway to PutawayActivity::class.java,
            R.id.move to MoveActivity::class.java,
            R.id.inventory to InventoryActivity::class.java,
            R.id.receivingV2 to ReceivingV2Activity::class.java,
            R.id.placementItems to PlacementItemsActivity::class.java,
            R.id.dealLayout to DealLayoutActivity::class.java,
            R.id.packing to PackingActivity::class.java,
            R.id.warehouseLookup to WarehouseLookupActivity::class.java,
            R.id.health to HealthActivity::class.java,
            R.id.kizDuplicate to KizDuplicateActivity::class.java,
            R.id.picking to PickingActivity::class.java,
            R.id.pickingSettings to PickingSettingsActivity::class.java,
            R.id.fboShipping to FboShippingActivity::class.java,
            R.id.noDealShipment to NoDealShipmentActivity::class.java,
            R.id.shipout to ShipoutActivity::class.java,
            R.id.testScan to TestScanActivity::class.java,
            R.id.update to UpdateActivity::class.java,
        ).forEach { (id, screen) ->
            click(home, id)
            // The button's resource name is the failure message, and nextStartedActivity pops each
            // launch, so every pass sees only its own.
            assertEquals(home.resources.getResourceEntryName(id), screen.name, shadowOf(home).nextStartedActivity.component!!.className)
        }
    }

    @Test
    fun shipoutButtonAppearsOnlyWhenTheCabinetEnablesIt() {
        val settings = standIn.tenant(CABINET).getAsJsonObject("settings")
        settings.addProperty("fbsShipoutMobileEnabled", false)
        val off = signIn()
        // The probe's answer has time to arrive; the button stays hidden.
        val until = System.currentTimeMillis() + 1_500
        waitFor("probe") { System.currentTimeMillis() > until }
        assertEquals(View.GONE, off.findViewById<View>(R.id.shipout).visibility)

        settings.addProperty("fbsShipoutMobileEnabled", true)
        // A new home screen runs the probe again and now sees the setting enabled.
        val on = launch(HomeActivity::class.java)
        waitFor("shipout button") { on.findViewById<View>(R.id.shipout).visibility == View.VISIBLE }
    }

    @Test
    fun logoutClearsTheSessionAndOpensLogin() {
        val home = signIn()
        click(home, R.id.logout)
        assertFalse(Session(home).isLoggedIn)
        assertTrue(home.isFinishing)
        val login = next(home) as LoginActivity
        // After logout the login screen's tenant field starts empty.
        assertEquals("", login.findViewById<TextView>(R.id.tenant).text.toString())
    }

    @Test
    fun continueReopensTheRecentReceiving() {
        val home = signIn()
        assertEquals(View.GONE, home.findViewById<View>(R.id.resumeWork).visibility)
        // An opened receiving remembers itself as recent work.
        val receiving = android.content.Intent(home, ReceivingSessionActivity::class.java)
            .putExtra(ReceivingSessionActivity.EXTRA_SESSION_ID, "rs-42")
            .putExtra(ReceivingSessionActivity.EXTRA_TITLE, "Приёмка №42")
        // Opening a receiving session and finishing it at once is enough to leave it recorded as
        // recent work.
        launch(ReceivingSessionActivity::class.java, receiving).finish()

        val back = launch(HomeActivity::class.java)
        val resume = back.findViewById<Button>(R.id.resumeWork)
        assertEquals(View.VISIBLE, resume.visibility)
        assertTrue(resume.text.toString(), resume.text.toString().contains("Приёмка №42"))
        resume.performClick()
        val started = shadowOf(back).nextStartedActivity
        assertEquals(ReceivingSessionActivity::class.java.name, started.component!!.className)
        assertEquals("rs-42", started.getStringExtra(ReceivingSessionActivity.EXTRA_SESSION_ID))

        // Logging out forgets it.
        click(back, R.id.logout)
        assertTrue(next(back) is LoginActivity)
        // A fresh sign-in after logout shows no continue button.
        assertEquals(View.GONE, signIn().findViewById<View>(R.id.resumeWork).visibility)
    }
}
