/*
 * Drives the FBO shipping screen through a full shipment, a completion refused with a conflict,
 * and comment saving on navigation, checking both screen text and the tenant's deal records in
 * standIn. The helpers deal and count read a deal's JSON by id, and open taps the deal row whose
 * text starts with a label. ShippingCamera stands in for the device camera: install must run
 * before the tap that starts a capture, and answer after it, to feed back a thumbnail.
 */
package ru.elmelix.tds

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.graphics.Bitmap
import android.provider.MediaStore
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

class FboShippingTest : AppTest() {
    /**
     * Finds the deal with this id in the tenant's "deals" array; first throws
     * NoSuchElementException when no deal has it.
     */
    private fun deal(id: Long) = standIn.tenant(CABINET).getAsJsonArray("deals")
        .map { it.asJsonObject }.first { it.get("id").asLong == id }

    /**
     * A key that is absent reads as 0, so a counter never saved compares as zero instead of
     * failing on null.
     */
    private fun count(id: Long, key: String) = deal(id).get(key)?.asInt ?: 0

    /**
     * Waits for the label first so the deal list is filled. Every child of fbo_deals is cast to
     * Button, so any other child type would throw. Matching by prefix lets callers pass a
     * shortened row text, as the other tests do.
     */
    private fun open(screen: Activity, label: String) {
        waitForText(screen, label)
        val deals = screen.findViewById<LinearLayout>(R.id.fbo_deals)
        (0 until deals.childCount).map { deals.getChildAt(it) as Button }.first { it.text.startsWith(label) }.performClick()
    }

    @Test
    fun shipsTodaysDealWithCountsCommentAndPhotoAndShowsTheNotification() {
        val home = signIn()
        click(home, R.id.fboShipping)
        val screen = next(home)
        // Today lists one deal; the test switches to tomorrow to see the other seller's row, then
        // back to today to open deal 504.
        waitForText(screen, "1 сделка на сегодня")
        click(screen, R.id.fbo_tomorrow)
        waitForText(screen, "ИП Петров · Wildberries · Коледино")
        click(screen, R.id.fbo_today)
        open(screen, "ООО «Ромашка» · Ozon · Хоругвино")

        // Three plus taps and one minus give 3 − 1 = 2 boxes, and one pallet tap gives 1; the wait
        // checks the saved record, not just the screen.
        repeat(3) { click(screen, R.id.fbo_boxes_plus) }
        click(screen, R.id.fbo_boxes_minus)
        click(screen, R.id.fbo_pallets_plus)
        waitFor("counts saved") { count(504, "shippingBoxes") == 2 && count(504, "shippingPallets") == 1 }

        type(screen, R.id.fbo_comment, "Ворота 3")
        // Focus goes to the comment and then to the driver field, so the comment loses focus; the
        // following wait expects that to save it.
        screen.findViewById<View>(R.id.fbo_comment).requestFocus()
        screen.findViewById<View>(R.id.fbo_driver).requestFocus()
        waitFor("comment saved") { deal(504).get("shippingComment")?.asString == "Ворота 3" }

        // Must precede the photo tap so the capture intent resolves and the camera permission is
        // already granted.
        ShippingCamera.install(screen)
        click(screen, R.id.fbo_photo)
        ShippingCamera.answer(screen)
        waitForText(screen, "Фото: 1")

        click(screen, R.id.fbo_complete)
        // Completion asks for confirmation first; the newest dialog's positive button accepts it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitForText(screen, "Отгрузка завершена, уведомление клиенту отправлено.")
        assertEquals("shipped", deal(504).get("status").asString)
        // One answered capture is counted as exactly one stored photo.
        assertEquals(1, count(504, "shippingPhotos"))
    }

    @Test
    fun completionDoesNotStartWhenCountsAreRefused() {
        val home = signIn()
        click(home, R.id.fboShipping)
        val screen = next(home)
        click(screen, R.id.fbo_tomorrow)
        open(screen, "ИП Петров · Wildberries")
        click(screen, R.id.fbo_pallets_plus)
        // Saved on the stand-in, and the screen has its answer.
        waitFor("pallets saved") { count(505, "shippingPallets") == 1 && !screenText(screen).contains("ещё не сохранено") }
        // Meanwhile the deal is shipped from another terminal.
        deal(505).addProperty("status", "shipped")
        click(screen, R.id.fbo_complete)
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitForText(screen, "Отгрузка не начата — Счётчики не сохранились — ответ сервера 409 (Отгрузка по сделке уже завершена)")
    }

    @Test
    fun aTypedCommentIsSavedWhenAnotherDealOrDayIsTapped() {
        val home = signIn()
        click(home, R.id.fboShipping)
        val screen = next(home)
        click(screen, R.id.fbo_tomorrow)
        open(screen, "ИП Петров · Wildberries")
        // Buttons take no focus in touch mode, so the comment field keeps it.
        screen.findViewById<View>(R.id.fbo_comment).requestFocus()
        type(screen, R.id.fbo_comment, "Ворота 5")
        // Tapping the same deal row counts as a deal tap, which is expected to save the typed
        // comment.
        open(screen, "ИП Петров · Wildberries")
        waitFor("comment saved on a deal tap") { deal(505).get("shippingComment")?.asString == "Ворота 5" }
        type(screen, R.id.fbo_comment, "Ворота 6")
        // Switching the day is the second trigger for the same save, with the newer text.
        click(screen, R.id.fbo_today)
        waitFor("comment saved on a day tap") { deal(505).get("shippingComment")?.asString == "Ворота 6" }
    }
}

/** The device camera of the shipping screens (FBO and no-deal): permission granted and a capture activity present. */
internal object ShippingCamera {
    /**
     * The shadow application grants CAMERA, and the shadow package manager gets a resolver entry
     * for ACTION_IMAGE_CAPTURE so a handler is found for that intent.
     */
    fun install(activity: Activity) {
        shadowOf(activity.application).grantPermissions(Manifest.permission.CAMERA)
        shadowOf(activity.packageManager).addResolveInfoForIntent(
            Intent(MediaStore.ACTION_IMAGE_CAPTURE),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "camera.app"; name = "camera.app.Capture" } },
        )
    }

    /** Answers the capture the screen started as the camera does: a thumbnail under "data". */
    fun answer(activity: Activity) {
        // Pops the intent the screen started for a result; if none was started, the test fails
        // here with a clear message.
        val capture = shadowOf(activity).nextStartedActivityForResult ?: error("no camera was started")
        // A 64 × 48 bitmap filled with one opaque colour, delivered as RESULT_OK under the "data"
        // extra to the capture's own intent.
        val thumbnail = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).apply { eraseColor(0xFF3366AA.toInt()) }
        shadowOf(activity).receiveResult(capture.intent, Activity.RESULT_OK, Intent().putExtra("data", thumbnail))
    }
}
