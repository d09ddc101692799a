/*
 * Formats one inventory line and its entered quantity into a confirmation row via InventoryBoard.
 */
package ru.elmelix.tds

import ru.elmelix.tds.core.InventoryBoard
import ru.elmelix.tds.core.InventoryLine

internal val confirmLineSummary: (Pair<InventoryLine, Int>) -> CharSequence = { (line, quantity) ->
    InventoryBoard.confirmLine(InventoryBoard.lineTitle(line), line.expectedQty, quantity)
}
