package ru.elmelix.tds

import android.app.Activity
import android.view.View
import android.widget.ScrollView

/**
 * Прокрутка кнопок отчёта о проблеме: не выше половины экрана, чтобы текст отчёта
 * над ней оставался виден на маленьких экранах.
 */
internal class ReportActionsScroll(activity: Activity) : ScrollView(activity) {
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val cap = resources.displayMetrics.heightPixels / 2
        val mode = View.MeasureSpec.getMode(heightMeasureSpec)
        val size = View.MeasureSpec.getSize(heightMeasureSpec)
        val limited = if (mode == View.MeasureSpec.UNSPECIFIED) cap else minOf(size, cap)
        super.onMeasure(widthMeasureSpec, View.MeasureSpec.makeMeasureSpec(limited, View.MeasureSpec.AT_MOST))
    }
}
