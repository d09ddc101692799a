package ru.elmelix.tds

import android.graphics.Matrix
import android.graphics.drawable.BitmapDrawable
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.shadows.ShadowDialog
import ru.elmelix.tds.core.PickOrderLine

class ProductPhotoTest : AppTest() {
    private fun <T : View> View.find(type: Class<T>): T? = when {
        type.isInstance(this) -> type.cast(this)
        this is ViewGroup -> (0 until childCount).firstNotNullOfOrNull { getChildAt(it).find(type) }
        else -> null
    }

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
        home.findViewById<ViewGroup>(android.R.id.content).addView(card)
        val thumb = card.find(ImageView::class.java)!!
        waitFor("md thumbnail") { thumb.shownWidth() == 240 }

        thumb.performClick()
        val dialog = ShadowDialog.getLatestDialog()
        val photo = dialog.window!!.decorView.find(ZoomPhotoView::class.java)!!
        waitFor("lg photo") { photo.shownWidth() == 640 }

        // A double tap zooms in 2.5 times.
        val t = SystemClock.uptimeMillis()
        listOf(MotionEvent.ACTION_DOWN to 0L, MotionEvent.ACTION_UP to 50L, MotionEvent.ACTION_DOWN to 150L, MotionEvent.ACTION_UP to 200L)
            .forEach { (action, at) -> photo.dispatchTouchEvent(MotionEvent.obtain(t, t + at, action, 100f, 100f, 0)) }
        assertEquals(2.5f, FloatArray(9).also { photo.imageMatrix.getValues(it) }[Matrix.MSCALE_X])

        dialog.window!!.decorView.find(Button::class.java)!!.performClick()
        assertFalse(dialog.isShowing)
    }
}
