/*
 * Box tap handler that shows the activity's explanation; which box was tapped is ignored.
 */
package ru.elmelix.tds

import ru.elmelix.tds.core.ReceivingScreen

/** Тап по коробке показывает пояснение. */
class BoxClickExplain(private val activity: DesignPreviewActivity) : (ReceivingScreen.Box) -> Unit {
    override fun invoke(it: ReceivingScreen.Box) { DesignPreviewActivity.showExplain(activity) }
}
