/*
 * Shows a photo full screen inside a PhotoZoomDialog. A vertical black layout holds a zoomable
 * photo view above a close button. The dialog is shown before the image load starts, and the
 * caller gets the dialog back so it can dismiss it later.
 */
package ru.elmelix.tds

import android.app.Activity
import android.app.Dialog

/** Полноэкранный просмотр фото с кнопкой закрытия. */

internal object PhotoZoom {
    /**
     * Показывает [rawUrl] в полноэкранном диалоге; для пустого адреса возвращает null.
     */
    fun show(
        activity: Activity,
        rawUrl: String,
        baseUrl: String?,
        token: String?,
        title: String
    ): Dialog? {
        if (rawUrl.isBlank()) return null
        val dlg = PhotoZoomDialog(activity)
        val root = android.widget.LinearLayout(activity).apply {
            orientation = android.widget.LinearLayout.VERTICAL
            setBackgroundColor(android.graphics.Color.BLACK)
        }
        val photo = ZoomPhotoView(activity)
        // A height of 0 with weight 1 lets the photo take all the height the button leaves free.
        root.addView(
            photo,
            android.widget.LinearLayout.LayoutParams(android.widget.LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f)
        )
        // The same string serves as the button label and its accessibility description, and a
        // click dismisses the dialog.
        val close = android.widget.Button(activity).apply {
            text = activity.getString(R.string.photo_zoom_close)
            contentDescription = activity.getString(R.string.photo_zoom_close)
            setOnClickListener { dlg.dismiss() }
        }
        root.addView(
            close,
            android.widget.LinearLayout.LayoutParams(
                android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
                android.widget.LinearLayout.LayoutParams.WRAP_CONTENT,
            )
        )
        dlg.setContentView(root)
        dlg.setTitle(title)
        dlg.show()
        // Для зума загружается вариант «lg».
        ProductImages.load(activity, photo, rawUrl, baseUrl, token, "lg")
        return dlg
    }
}
