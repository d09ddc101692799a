/*
 * Drives the arrival screen end to end. Each test signs in, opens arrival from home and picks a
 * client from the searched list, then sets box and pallet counts, a comment and photos, sends, and
 * checks both the screen's texts and the arrival records in standIn's tenant. arrivals() is read
 * before and after each send, so the change in its size shows whether a record was written. A
 * failing send is forced through the tenant's receivingUnreachable flag. A send that overlaps a
 * screen rebuild is held back by locking standIn.
 */
package ru.elmelix.tds

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.graphics.Bitmap
import android.provider.MediaStore
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

class ArrivalTest : AppTest() {

    /**
     * Reads the current text of a TextView as a String so assertEquals can compare it with a
     * literal.
     */
    private fun text(screen: Activity, id: Int): String = screen.findViewById<TextView>(id).text.toString()

    /**
     * Reads the tenant's live arrivals array on every call; the !! fails the test at once if the
     * cabinet tenant is missing.
     */
    private fun arrivals() = standIn.tenant(CABINET)!!.getAsJsonArray("arrivals")

    /** Home → arrival, with the client list loaded, searched by [search] and [client] picked. */
    private fun openFor(search: String, client: String): ActivityController<ArrivalActivity> {
        val home = signIn()
        click(home, R.id.arrival)
        // Keeps the ActivityController built from the intent home recorded, not just the activity,
        // so a caller can recreate the screen.
        val arrival = Robolectric.buildActivity(ArrivalActivity::class.java, shadowOf(home).nextStartedActivity).setup()
        val screen = arrival.get()
        val clients = screen.findViewById<LinearLayout>(R.id.arrival_clients)
        // Clients load in the background; waitFor runs the main looper until all three client rows
        // exist.
        waitFor("clients") { clients.childCount == 3 }
        type(screen, R.id.arrival_search, search)
        // The search filters at once: exactly one row must remain before getChildAt(0) is tapped,
        // or another client could be picked.
        assertEquals(1, clients.childCount)
        assertEquals("Нашлось 1 из 3", text(screen, R.id.arrival_status))
        clients.getChildAt(0).performClick()
        assertEquals(client, text(screen, R.id.arrival_client))
        return arrival
    }

    @Test
    fun reportsArrivalWithCountsCommentAndPhotoAndRefusesWithoutClient() {
        val screen = openFor("ром", "ООО «Ромашка»").get()

        // Three plus taps and one minus leave 2 boxes; one pallet tap gives 1, which the status
        // line shows together.
        repeat(3) { click(screen, R.id.arrival_boxes_plus) }
        click(screen, R.id.arrival_boxes_minus)
        click(screen, R.id.arrival_pallets_plus)
        assertEquals("2", text(screen, R.id.arrival_boxes_value))
        assertEquals("2 короба · 1 паллета", text(screen, R.id.arrival_status))
        // The comment has surrounding spaces; the stored record must hold it trimmed.
        type(screen, R.id.arrival_comment, "  Одна коробка мятая  ")

        // the camera: granted and present; it answers with a thumbnail under "data"
        shadowOf(screen.application).grantPermissions(Manifest.permission.CAMERA)
        // Robolectric resolves no camera by default; registering an activity for
        // ACTION_IMAGE_CAPTURE lets the screen find one and start it for a result.
        shadowOf(screen.packageManager).addResolveInfoForIntent(
            Intent(MediaStore.ACTION_IMAGE_CAPTURE),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "camera.app"; name = "camera.app.Capture" } },
        )
        click(screen, R.id.arrival_photo)
        // The screen must use a for-result start; that recorded request is answered below with
        // RESULT_OK.
        val capture = shadowOf(screen).nextStartedActivityForResult ?: error("no camera was started")
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.action)
        val shot = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).apply { eraseColor(0xFF3366AA.toInt()) }
        shadowOf(screen).receiveResult(capture.intent, Activity.RESULT_OK, Intent().putExtra("data", shot))
        // One photo is counted against a limit of five.
        assertEquals("Фото: 1 из 5", text(screen, R.id.arrival_photos))

        // The success text must carry the new record's number, before + 1, and the photo count.
        val before = arrivals().size()
        click(screen, R.id.arrival_send)
        waitForText(screen, "Отчёт о прибытии отправлен · №${before + 1} · фото: 1")
        val arrival = arrivals().last().asJsonObject
        assertEquals(2, arrival.get("clientId").asInt)
        assertEquals(2, arrival.get("boxes").asInt)
        assertEquals(1, arrival.get("pallets").asInt)
        assertEquals("Одна коробка мятая", arrival.get("comment").asString)
        assertEquals(1, arrival.getAsJsonArray("photos").size())
        // A successful send resets the box counter to 0.
        assertEquals("0", text(screen, R.id.arrival_boxes_value))

        // back to the client list: nothing to send for; a late tap on send is refused
        click(screen, R.id.arrival_change)
        repeat(2) { click(screen, R.id.arrival_boxes_plus) }
        val send = screen.findViewById<Button>(R.id.arrival_send)
        assertFalse(send.isEnabled)
        // performClick runs the listener even on a disabled button, so this checks the screen's
        // own guard: only the status changes and no record is added.
        click(screen, R.id.arrival_send)
        assertEquals("Выберите клиента", text(screen, R.id.arrival_status))
        assertEquals(before + 1, arrivals().size())
    }

    @Test
    fun failedSendKeepsTheDraftForAnotherTry() {
        val screen = openFor("петров", "ИП Петров").get()
        click(screen, R.id.arrival_pallets_plus)
        type(screen, R.id.arrival_comment, "Паллета без маркировки")
        val before = arrivals().size()
        // The flag makes standIn fail receiving calls; finally clears it even on a timeout,
        // because standIn state lasts for the whole test class.
        standIn.tenant(CABINET)!!.addProperty("receivingUnreachable", true)
        try {
            click(screen, R.id.arrival_send)
            // Only the start of the failure message is matched; the rest is not pinned.
            waitForText(screen, "Отчёт НЕ отправлен: ")
        } finally {
            standIn.tenant(CABINET)!!.addProperty("receivingUnreachable", false)
        }
        // The draft survives the failure: pallet count and comment are kept and no record was
        // written, so the retry sends the same data.
        assertEquals("1", text(screen, R.id.arrival_pallets_value))
        assertEquals("Паллета без маркировки", text(screen, R.id.arrival_comment))
        assertEquals(before, arrivals().size())

        click(screen, R.id.arrival_send)
        waitForText(screen, "Отчёт о прибытии отправлен · №${before + 1}")
        val arrival = arrivals().last().asJsonObject
        assertEquals(1, arrival.get("clientId").asInt)
        assertEquals(1, arrival.get("pallets").asInt)
        assertEquals("Паллета без маркировки", arrival.get("comment").asString)
    }

    @Test
    fun aReportSentWhileTheScreenTurnsClearsTheDraftOfTheNewScreen() {
        val arrival = openFor("петров", "ИП Петров")
        click(arrival.get(), R.id.arrival_boxes_plus)
        val before = arrivals().size()
        // The stand-in answers only once the screen has been recreated.
        synchronized(standIn) {
            // Both the tap and recreate() run inside the lock, so the send is still pending when
            // the old activity is destroyed.
            click(arrival.get(), R.id.arrival_send)
            arrival.recreate()
        }
        // After recreate() the controller returns the new activity; the draft must be cleared
        // there, with the client still shown, send disabled and exactly one record added.
        val screen = arrival.get()
        waitFor("the sent report on the new screen") { text(screen, R.id.arrival_boxes_value) == "0" }
        waitForText(screen, "ИП Петров")
        assertFalse(screen.findViewById<Button>(R.id.arrival_send).isEnabled)
        assertEquals(before + 1, arrivals().size())
    }
}
