package ru.elmelix.tds

/** Выводит количество в поле qty и вызывает ScanFeedback.focus. */
class QtyUpdate(private val qty: Int, private val activity: DesignPreviewActivity) : () -> Unit {
    override fun invoke() {
        // qty is shown as plain decimal text, e.g. 12 becomes "12".
        DesignPreviewActivity.showText(activity, R.id.qty, qty.toString())
        ScanFeedback.focus(activity)
    }
}
