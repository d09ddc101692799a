/*
 * Lists the three move cases: WHOLE_BOX, ITEM_TO_BOX and ITEM_TO_CELL.
 */
package ru.elmelix.tds.core

enum class MoveKind {
    WHOLE_BOX,
    ITEM_TO_BOX,
    ITEM_TO_CELL
}
