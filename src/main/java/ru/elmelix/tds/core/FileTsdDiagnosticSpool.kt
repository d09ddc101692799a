/*
 * Keeps one owner's diagnostic records in memory and mirrors them to events.json after every
 * change. bind picks the owner and loads the file only when its stored owner matches. The append
 * methods and noteDropped add data, batch hands out records for sending, and acknowledge removes
 * them. Every mutation runs inside transaction, which restores the records, the dropped counter
 * and the owner if trimming, encoding or writing throws. All public methods synchronize on the
 * instance.
 */
package ru.elmelix.tds.core

import java.io.File

/**
 * Файловый буфер диагностических событий (events.json), привязанный к ключу владельца.
 * Файл с другим владельцем или нечитаемый файл при привязке заменяется пустым буфером.
 */
class FileTsdDiagnosticSpool(
    private val directory: File,
    private val codec: TsdDiagnosticCodec,
    private val maxEvents: Int = 1000,
    private val maxBytes: Int = 1_048_576,
) {
    private val file = File(directory, "events.json")
    private var ownerKey: String? = null
    private var records = mutableListOf<TsdDiagnosticRecord>()
    private var dropped = 0L

    init {
        // Construction fails with IllegalArgumentException below two events or 4096 bytes.
        require(maxEvents >= 2 && maxBytes >= 4096)
    }

    @Synchronized
    fun bind(owner: String?) {
        // A null owner wipes memory and deletes the file, discarding any records not yet
        // acknowledged.
        if (owner == null) {
            ownerKey = null
            records.clear()
            dropped = 0
            file.delete()
            return
        }
        // The owner must be exactly 64 lowercase hex characters, or IllegalArgumentException is
        // thrown.
        require(Regex("[a-f0-9]{64}").matches(owner))
        // Rebinding the same owner keeps the current state without rereading the file.
        if (ownerKey == owner) return
        // A file larger than maxBytes or one that cannot be read counts as absent, so the owner
        // starts empty.
        val old = file.takeIf { it.isFile && it.length() <= maxBytes }
            ?.runCatching { readText() }?.getOrNull()
        transaction {
            // Records survive only when the file's owner matches, and each record is also filtered
            // by its own owner key.
            records = if (old != null && codec.owner(old) == owner) {
                codec.records(old).filter { it.ownerKey == owner }.toMutableList()
            } else mutableListOf()
            dropped = if (old != null && codec.owner(old) == owner) codec.dropped(old) else 0
            ownerKey = owner
            // Trimming before persisting cuts a file saved under larger limits down to the current
            // ones.
            trim()
            persist()
        }
    }

    @Synchronized
    fun appendAll(items: List<TsdDiagnosticRecord>) = transaction {
        // seen.add returns false for repeats, so duplicates are skipped both against stored
        // records and within items.
        val seen = records.map { it.event.eventId }.toMutableSet()
        records.addAll(items.filter { it.ownerKey == ownerKey && seen.add(it.event.eventId) })
        trim()
        persist()
    }

    @Synchronized
    fun append(record: TsdDiagnosticRecord): Boolean {
        // Returns false only on an owner mismatch. A duplicate id still returns true, without
        // writing.
        if (record.ownerKey != ownerKey) return false
        if (records.any { it.event.eventId == record.event.eventId }) return true
        transaction {
            records.add(record)
            trim()
            persist()
        }
        return true
    }

    @Synchronized
    fun noteDropped(count: Long) {
        if (ownerKey == null || count <= 0) return
        // The counter saturates at one billion.
        transaction { dropped = (dropped + count).coerceAtMost(1_000_000_000); persist() }
    }

    @Synchronized
    fun reportDropped(template: TsdDiagnosticRecord) {
        if (dropped == 0L || template.ownerKey != ownerKey) return
        transaction {
            // For example, with dropped at 5 the marker gets count 5. If trim then evicts 2 older
            // rows, dropped becomes 2 and the marker's count becomes 7.
            val pending = dropped
            records.add(template.copy(event = template.event.copy(count = pending)))
            dropped = 0
            trim()
            // Строки, вытесненные при trim() после добавления маркера, прибавляются к его счётчику.
            val additional = dropped
            // Searching from the end finds the marker just added rather than an older record with
            // the same id.
            val markerIndex = records.indexOfLast { row -> row.event.eventId == template.event.eventId }
            if (markerIndex >= 0) records[markerIndex] = records[markerIndex].copy(
                event = records[markerIndex].event.copy(count = (pending + additional).coerceAtMost(1_000_000_000)),
            )
            // The evicted rows are now counted in the marker, so the counter resets.
            dropped = 0
            persist()
        }
    }

    @Synchronized
    fun batch(owner: String): List<TsdDiagnosticRecord> {
        if (owner != ownerKey || records.isEmpty()) return emptyList()
        // Батч содержит записи только того устройства, что стоит первым в очереди.
        val device = records.first().device
        return records.filter { it.device == device }.take(50)
    }

    @Synchronized
    fun acknowledge(owner: String, ids: Set<String>) {
        // Unknown ids are ignored.
        if (owner != ownerKey || ids.isEmpty()) return
        transaction { records.removeAll { ids.contains(it.event.eventId) }; persist() }
    }

    @Synchronized fun size(): Int = records.size
    @Synchronized fun droppedCount(): Long = dropped

    private fun transaction(change: () -> Unit) {
        // The list is copied so that in-place changes cannot alter the snapshot.
        val previousRecords = records.toMutableList()
        val previousDropped = dropped
        val previousOwner = ownerKey
        try {
            change()
        } catch (failure: Throwable) {
            // Only memory is rolled back, and the caller still receives the exception.
            records = previousRecords
            dropped = previousDropped
            ownerKey = previousOwner
            throw failure
        }
    }

    private fun text(): String = JsonRender.obj(linkedMapOf(
        "format" to 1,
        "ownerKey" to ownerKey,
        "dropped" to dropped,
        "records" to records.map { it.fields() },
    ))

    private fun trim() {
        // Первыми удаляются самые ранние строки, их число копится в dropped.
        while (records.size > maxEvents) {
            records.removeAt(0)
            dropped = (dropped + 1).coerceAtMost(1_000_000_000)
        }
        // The estimate is 192 bytes for the envelope plus each encoded record and one separator
        // byte. For example, three 100-byte records give 495.
        var size = 192 + records.sumOf { codec.encodeRecord(it).toByteArray().size + 1 }
        while (records.isNotEmpty() && size > maxBytes) {
            // Subtracting the removed record's size avoids re-encoding every remaining record.
            size -= codec.encodeRecord(records.removeAt(0)).toByteArray().size + 1
            dropped = (dropped + 1).coerceAtMost(1_000_000_000)
        }
    }

    private fun persist() = atomicWrite(file, text().toByteArray())

    companion object {
        // Writes a .tmp sibling, syncs it to disk, then renames it over the target, so readers
        // find either the old file or the new one.
        fun atomicWrite(file: File, bytes: ByteArray) {
            require(bytes.size <= 1_048_576)
            file.parentFile?.mkdirs()
            val temporary = File(file.parentFile, "${file.name}.tmp")
            temporary.outputStream().use { output -> output.write(bytes); output.fd.sync() }
            // A failed rename throws IllegalStateException, which makes transaction roll back.
            check(temporary.renameTo(file)) { "diagnostics atomic rename failed" }
        }
    }
}
