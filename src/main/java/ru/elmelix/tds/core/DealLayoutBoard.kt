package ru.elmelix.tds.core

/**
 * Рабочий стол раскладки сделки на Android ТСД.
 *
 * Хранит снапшот сделки, выбранную коробку и короткую очередь сканов ([ScanOp]).
 *
 * Подтверждённые qty и отклонения приходят только с сервера
 * ([DealLayoutClient.scan] / [confirm] / [reject]).
 */
class DealLayoutBoard(private val dealId: Int) {

    private var snapshot: LayoutSnapshot? = null
    private val queue = mutableListOf<ScanOp>()
    var currentBox: String = ""
        private set

    fun snapshot(): LayoutSnapshot? = snapshot
    fun queued(): List<ScanOp> = queue.toList()

    /** Возвращает в очередь сохранённые сканы этой сделки, пропуская уже стоящие в ней id. */
    fun restoreQueue(ops: List<ScanOp>) {
        for (op in ops) {
            if (op.dealId != dealId) continue
            // Ops from other deals are skipped, and ids already queued are not added twice; input
            // order is kept.
            if (queue.none { it.id == op.id }) {
                queue.add(op)
            }
        }
    }

    /** Снапшот с сервера; если коробка пропала — сбрасываем выбор. */
    fun setSnapshot(value: LayoutSnapshot) {
        snapshot = value
        // A new snapshot without the selected box clears the selection, so enqueue refuses scans
        // until a box is chosen again.
        if (currentBox.isNotEmpty() && value.box(currentBox) == null) {
            currentBox = ""
        }
    }

    /** Выбор коробки по штрихкоду (как скан коробки на ТСД). */
    fun selectBox(barcode: String): Boolean {
        val s = snapshot ?: return false
        val box = s.box(barcode.trim()) ?: return false
        // Stores the snapshot's barcode, not the raw scanned text.
        currentBox = box.barcode
        return true
    }

    /**
     * Ставит скан товара в выбранную коробку в очередь.
     * Возвращает null, если коробка / товар / количество невалидны.
     */
    fun enqueue(itemBarcode: String, qty: Int, opId: String, scannedAt: String): ScanOp? {
        if (qty < 1) return null
        val s = snapshot ?: return null
        if (currentBox.isBlank() || s.box(currentBox) == null) return null
        val code = itemBarcode.trim()
        if (code.isEmpty()) return null
        // A retry with an id already queued returns the earlier op unchanged, even if box, item or
        // qty differ; the checks above still run first, so an invalid retry gets null.
        queue.firstOrNull { it.id == opId }?.let { return it } // дедуп retry
        val op = ScanOp(id = opId, dealId = dealId, boxBarcode = currentBox,
            itemBarcode = code, qty = qty, scannedAt = scannedAt)
        queue.add(op)
        return op
    }

    /**
     * Сервер подтвердил изменение: убираем из очереди и накатываем канонический
     * снимок коробки (никакой оптимистичной логики — только сервер).
     */
    fun confirm(op: ScanOp, box: LayoutBox, updatedAt: String) {
        if (op.dealId != dealId) return
        // The op leaves the queue even when no snapshot is held yet; only the box update is
        // skipped then.
        queue.removeAll { it.id == op.id }
        val cur = snapshot ?: return
        snapshot = LayoutSnapshot(
            updatedAt = updatedAt,
            sourceType = cur.sourceType,
            boxes = cur.boxes.map { if (it.barcode == box.barcode) box else it },
        )
    }

    /** Сервер отклонил — снимаем только эту позицию, прочая очередь цела. */
    fun reject(op: ScanOp) {
        if (op.dealId != dealId) return
        queue.removeAll { it.id == op.id }
    }

    /** Подтверждённое сервером количество товара в выбранной коробке. */
    fun confirmedQty(itemBarcode: String): Int {
        // Yields 0 when there is no snapshot or the current box is not in it.
        val box = snapshot?.box(currentBox) ?: return 0
        return box.qtyOf(itemBarcode.trim())
    }

    /** Короткая строка консоли: выбранная коробка и прогресс подтверждённого. */
    fun statusLine(itemBarcode: String = ""): String {
        val snap = snapshot
        val box = snap?.box(currentBox)
        if (snap == null || box == null) {
            return "Короб не выбран — отсканируйте короб"
        }
        if (itemBarcode.isBlank()) {
            return "Короб ${box.barcode} · подтверждено ${box.units} шт."
        }
        val code = itemBarcode.trim()
        val done = box.qtyOf(code)
        val target = box.items.firstOrNull { it.barcode == code }?.target
        return if (target != null) {
            "Короб ${box.barcode} · товар $code: подтверждено $done из $target"
        } else {
            "Короб ${box.barcode} · товар $code: подтверждено $done"
        }
    }
}
