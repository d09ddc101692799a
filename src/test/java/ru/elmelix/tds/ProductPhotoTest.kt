/*
 * Checks product photos: a ProductCard built for an order line loads its thumbnail and, on a tap,
 * a larger zoomable photo, using the session's base URL and access token, and a double tap scales
 * the zoom view. Two recursive helpers find views: find takes the first view of a class, photoOf
 * the first clickable ImageView whose description names the product. scanWhileZoomed sends key
 * events to the zoom dialog as a key-wedge scanner does, to show that scans made while a photo is
 * zoomed still reach the picking screens' scan field.
 */
package ru.elmelix.tds

import android.graphics.Matrix
import android.graphics.drawable.BitmapDrawable
import android.os.SystemClock
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.shadows.ShadowDialog
import ru.elmelix.tds.core.PickOrderLine

class ProductPhotoTest : AppTest() {
    /**
     * Depth-first: this view if it is of the class, else the first match among the children in
     * order, or null when there is none.
     */
    private fun <T : View> View.find(type: Class<T>): T? = when {
        type.isInstance(this) -> type.cast(this)
        this is ViewGroup -> (0 until childCount).firstNotNullOfOrNull { getChildAt(it).find(type) }
        else -> null
    }

    /** The zoomable photo of [name] under [root]. */
    private fun photoOf(root: View, name: String): ImageView? = when {
        // The click listener is required as well, so an image with the same description that
        // cannot be opened is skipped.
        root is ImageView && root.contentDescription?.contains(name) == true && root.hasOnClickListeners() -> root
        root is ViewGroup -> (0 until root.childCount).firstNotNullOfOrNull { photoOf(root.getChildAt(it), name) }
        else -> null
    }

    /** Opens [photo] zoomed and types [code] and Enter on the zoom, as a key-wedge scanner does. */
    private fun scanWhileZoomed(photo: ImageView, code: String) {
        photo.performClick()
        // Keys go to the dialog, which holds focus, not to the activity; the code must be digits
        // only, each mapped to KEYCODE_0 plus its offset from '0', then Enter, each key as down
        // then up.
        val zoom = ShadowDialog.getLatestDialog()
        (code.map { KeyEvent.KEYCODE_0 + (it - '0') } + KeyEvent.KEYCODE_ENTER).forEach { key ->
            listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP).forEach { zoom.dispatchKeyEvent(KeyEvent(it, key)) }
        }
    }

    /**
     * The loaded bitmap's pixel width, or null while no bitmap drawable is set, so waits can poll
     * for the expected size.
     */
    private fun ImageView.shownWidth() = (drawable as? BitmapDrawable)?.bitmap?.width

    @Test
    fun productCardPhotoComesFromTheCabinetWithTheTokenAndOpensZoomable() {
        val home = signIn()
        val session = Session(home)
        // The card of an order line as the picking screens show it (their stand-in areas are another helper's).
        val line = PickOrderLine(
            lineId = "9001-1", productName = "Футболка белая", barcode = "4601234567893", required = 2, picked = 0,
            imageUrl = "/api/v1/files/images/products/101/main.png",
        )
        val card = ProductCard.create(home, line, session.baseUrl, session.accessToken)
        // Attached to the activity's content, the card sits in a window like any shown view.
        home.findViewById<ViewGroup>(android.R.id.content).addView(card)
        val thumb = card.find(ImageView::class.java)!!
        // 240 pixels wide is the thumbnail's bitmap.
        waitFor("md thumbnail") { thumb.shownWidth() == 240 }

        thumb.performClick()
        val dialog = ShadowDialog.getLatestDialog()
        // The zoom view is searched in the dialog's window, not the activity's.
        val photo = dialog.window!!.decorView.find(ZoomPhotoView::class.java)!!
        waitFor("lg photo") { photo.shownWidth() == 640 }

        // A double tap zooms in 2.5 times.
        val t = SystemClock.uptimeMillis()
        // Down and up at 0 and 50 ms, then again at 150 and 200 ms, all at (100, 100): two quick
        // taps on one spot, read as a double tap.
        listOf(MotionEvent.ACTION_DOWN to 0L, MotionEvent.ACTION_UP to 50L, MotionEvent.ACTION_DOWN to 150L, MotionEvent.ACTION_UP to 200L)
            .forEach { (action, at) -> photo.dispatchTouchEvent(MotionEvent.obtain(t, t + at, action, 100f, 100f, 0)) }
        // MSCALE_X of the image matrix is the horizontal scale the zoom applied.
        assertEquals(2.5f, FloatArray(9).also { photo.imageMatrix.getValues(it) }[Matrix.MSCALE_X])

        // The first Button in the dialog closes it.
        dialog.window!!.decorView.find(Button::class.java)!!.performClick()
        assertFalse(dialog.isShowing)
    }

    @Test
    fun scansMadeWhileAPickingPhotoIsZoomedReachTheScreensScanField() {
        val home = signIn()
        click(home, R.id.picking)
        // The queue counts as loaded once the take label shows.
        val queue = (next(home) as PickingActivity).also { waitForText(it, "Взять") }
        val cards = queue.findViewById<LinearLayout>(R.id.orders)
        fun card(name: String) = (0 until cards.childCount).map { cards.getChildAt(it) }.first { photoOf(it, name) != null }
        // The order card is selected first; the scan typed into the zoomed photo then marks the
        // line picked on the queue.
        card("Кружка керамическая").performClick()
        scanWhileZoomed(photoOf(cards, "Кружка керамическая")!!, "4601234567916")
        waitForText(queue, "— собрано")

        card("Футболка чёрная").performClick()
        click(queue, R.id.openOrder)
        val order = next(queue) as PickingOrderActivity
        // The line's photo loads after the screen opens, so the wait searches the whole window
        // until it appears.
        waitFor("line photo") { photoOf(order.window.decorView, "Футболка чёрная") != null }
        scanWhileZoomed(photoOf(order.window.decorView, "Футболка чёрная")!!, "4601234567909")
        // The counter confirms that the scan typed into the zoom reached the order screen.
        waitForText(order, "собрано 2 из 3")
    }
}
