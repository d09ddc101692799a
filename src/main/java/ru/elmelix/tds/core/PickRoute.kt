package ru.elmelix.tds.core

object PickRoute {
  data class Task(
    val order: PickOrder,
    val line: PickOrderLine,
  )

  /**
   * Flattens each order's pickable lines into order-line pairs and sorts them together, so lines
   * from different orders interleave by route position.
   */
  fun tasks(orders: List<PickOrder>): List<Task> =
    orders
      .flatMap { order -> order.lines.filter { it.pickable }.map { line -> Task(order, line) } }
      .sortedWith(Comparator { left, right -> compare(left.line, right.line) })

  fun lines(lines: List<PickOrderLine>): List<PickOrderLine> =
    lines.sortedWith(Comparator { left, right -> compare(left, right) })

  private fun kind(l: PickOrderLine): Int =
    when {
      // A blank location or kind "none" is checked first, so a blank service location lands in
      // GROUP_NONE.
      l.location.isBlank() || l.locationKind == "none" -> CellOrder.GROUP_NONE
      l.locationKind == "service" -> CellOrder.GROUP_SERVICE
      else -> CellOrder.GROUP_CELL
    }

  private fun finished(l: PickOrderLine): Boolean =
    l.done || l.notFound || l.reserveLost

  private fun compareText(left: String, right: String): Int = RuOrder.compare(left, right)

  private fun compare(a: PickOrderLine, b: PickOrderLine): Int {
    val aKind = kind(a)
    val bKind = kind(b)
    // The box key falls back to the pallet when the box is blank.
    val aBox = a.box.ifBlank { a.pallet }.trim()
    val bBox = b.box.ifBlank { b.pallet }.trim()
    // Keys in turn: unfinished before finished (false sorts first), location group, location,
    // non-blank box before blank, box text, stockId, product name.
    return compareValues(finished(a), finished(b))
      .takeIf { it != 0 }
      ?: compareValues(aKind, bKind).takeIf { it != 0 }
      ?: when (aKind) {
        // Only cell locations use CellOrder; other groups compare location text via RuOrder.
        CellOrder.GROUP_CELL -> CellOrder.compare(a.location, b.location).takeIf { it != 0 }
        else -> compareText(a.location, b.location).takeIf { it != 0 }
      }
      ?: compareValues(aBox.isBlank(), bBox.isBlank()).takeIf { it != 0 }
      ?: compareText(aBox, bBox).takeIf { it != 0 }
      ?: compareValues(a.stockId, b.stockId).takeIf { it != 0 }
      ?: compareText(a.productName, b.productName)
  }
}
