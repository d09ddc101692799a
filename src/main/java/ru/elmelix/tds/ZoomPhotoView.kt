/*
 * An image view that zooms through one `Matrix`. Pinch and double-tap both go through
 * `applyScale`, which keeps the total scale between 1 and 6 and scales around the gesture's focus
 * point.
 */
package ru.elmelix.tds

import android.content.Context
import android.graphics.Matrix
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.widget.ImageView

/** Фото, которое можно увеличить двумя пальцами или двойным касанием. */
internal class ZoomPhotoView(context: Context) : ImageView(context) {
    private val matrix = Matrix()
    private var scale = 1f
    private val maxScale = 6f
    private val scaleDetector =
        ScaleGestureDetector(
            context,
            object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
                override fun onScale(detector: ScaleGestureDetector): Boolean {
                    applyScale(scale * detector.scaleFactor, detector.focusX, detector.focusY)
                    return true
                }
            },
        )
    private val tapDetector =
        GestureDetector(
            context,
            object : GestureDetector.SimpleOnGestureListener() {
                override fun onDoubleTap(e: MotionEvent): Boolean {
                    // Double-tap toggles the view: above 1.2 it returns to 1, otherwise it jumps
                    // to 2.5.
                    applyScale(if (scale > 1.2f) 1f else 2.5f, e.x, e.y)
                    return true
                }
            },
        )

    init {
        scaleType = ScaleType.MATRIX
        isClickable = true
    }

    private fun applyScale(target: Float, focusX: Float, focusY: Float) {
        // Example: at scale 4, a target of 8 is clamped to 6, giving a factor of 1.5. At scale 1,
        // pinching in is clamped to 1 and returns early.
        val clamped = target.coerceIn(1f, maxScale)
        if (clamped == scale) return
        val factor = clamped / scale
        // `postScale` multiplies the existing matrix by the ratio, so repeated gestures compound
        // correctly around each new focus.
        matrix.postScale(factor, factor, focusX, focusY)
        scale = clamped
        imageMatrix = matrix
    }

    @Suppress("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        scaleDetector.onTouchEvent(event)
        tapDetector.onTouchEvent(event)
        if (event.actionMasked == MotionEvent.ACTION_UP && scale > 1f) {
            performClick()
        }
        // Every event is consumed so both detectors see the complete gesture.
        return true
    }
}
