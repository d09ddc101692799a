/*
 * Keeps pending scans and rejection notices together in one stored text. Every public operation
 * runs under the byte holder's lock, so each read, change and write happens as a single step.
 * Reads accept either a bare array of legacy rows or a schema-3 envelope whose payload string must
 * match its SHA-256 hex checksum. Writes validate first, then render canonical JSON and mark the
 * old and new text as uncertain until the new text is read back. While that mark is set, every
 * read fails until retryPersistence finishes the write.
 */
package ru.elmelix.tds.core

import java.security.MessageDigest

/** Single-record scan queue stored as a checksummed envelope with a size limit. */
class PersistentScanQueueStore(private val bytes: ScanQueueBytes) : ScanQueueStore {
    override val supportsCommands = true

    override fun load(): List<QueuedScan> =
        synchronized(bytes.lock) { read().pending }

    override fun notices(): List<ReceivingQueueNotice> =
        synchronized(bytes.lock) { read().notices }

    override fun save(scans: List<QueuedScan>) = synchronized(bytes.lock) {
        // Replaces only the pending list and keeps the stored notices as they are.
        persist(read().copy(pending = scans.toList()))
    }

    override fun update(change: (List<QueuedScan>) -> List<QueuedScan>) = synchronized(bytes.lock) {
        val current = read()
        // The change function gets the current pending list, and its result is copied before it is
        // stored.
        persist(current.copy(pending = change(current.pending).toList()))
    }

    override fun resolve(scan: QueuedScan, reply: ReceivingCommandReply): Boolean = synchronized(bytes.lock) {
        val current = read()
        val command = scan.command ?: throw IllegalStateException("Legacy scan has no command proof")
        // Throws unless the reply is terminal and its operationId and fingerprint both match the
        // scan's command.
        if (!reply.terminal || reply.operationId != command.operationId || reply.fingerprint != command.fingerprint)
            error("Check failed.")
        // Returns false without writing when no entry has this queueId, so resolving an already
        // removed scan changes nothing.
        val saved = current.pending.firstOrNull { it.queueId == scan.queueId } ?: return@synchronized false
        if (saved != scan) error("Saved scan changed while its receipt was being read")
        // DONE removes the scan silently. Any other terminal state also adds a notice, with the
        // message cut to 512 characters to match the limit that read enforces.
        val nextNotices = when (reply.state) {
            ReceivingCommandState.DONE -> current.notices
            else -> {
                // The check runs before the removal, so a full notice list of 200 leaves the scan
                // pending instead of losing it.
                if (current.notices.size >= 200) error("Сначала проверьте непринятые сканы")
                current.notices + ReceivingQueueNotice(command, reply.state, reply.step.message.take(512))
            }
        }
        // Removing the scan and adding the notice happen in one write, so neither can be stored
        // without the other.
        persist(State(current.pending.filterNot { it.queueId == scan.queueId }, nextNotices))
        true
    }

    override fun acknowledgeNotice(operationId: String, fingerprint: String) = synchronized(bytes.lock) {
        val current = read()
        // Removes every notice matching both values, and still rewrites the store when none match.
        persist(current.copy(notices = current.notices.filterNot {
            it.command.operationId == operationId && it.command.fingerprint == fingerprint
        }))
    }

    /** Finishes an interrupted write when the stored text still matches its old or new value. */
    override fun retryPersistence(): Unit = synchronized(bytes.lock) {
        val uncertain = bytes.writeState.uncertain ?: return
        val actual = bytes.read()
        // The stored text must equal either the text from before the interrupted write or its
        // target. Anything else is a storage error.
        if (actual != uncertain.first && actual != uncertain.second) throw ScanQueueStorageException()
        if (!bytes.write(uncertain.second) || bytes.read() != uncertain.second) throw ScanQueueWriteException()
        bytes.writeState.uncertain = null
        // Re-reads to confirm that the finished text parses and validates.
        read()
    }

    private fun read(): State {
        // Sits outside the try, so a pending uncertain write surfaces as ScanQueueWriteException
        // rather than a storage error.
        if (bytes.writeState.uncertain != null) throw ScanQueueWriteException()
        return try {
        // No stored text means an empty queue with no notices.
        val text = bytes.read() ?: return State(emptyList(), emptyList())
            when (val item = StrictJsonFields.value(text) ?: error("Invalid queue JSON")) {
                is ExactJsonField.ArrayValue -> {
                    val legacy = item.values.mapIndexed { index, value ->
                        legacy((value as? ExactJsonField.ObjectValue)?.fields ?: error("Invalid legacy row"), index)
                    }
                    State(legacy, emptyList()).also(::validate)
                }
                is ExactJsonField.ObjectValue -> {
                    val root = item.fields
                    // The key set must match exactly, so an extra or missing key is rejected, as
                    // is any schema other than 3.
                    if (root.keys != setOf("schema", "payload", "checksum") || root.exactLong("schema") != 3L) error("Check failed.")
                    val payload = root.exactText("payload") ?: error("Missing queue payload")
                    // The checksum covers the payload string exactly as stored, before it is
                    // parsed.
                    if (sha(payload) != root.exactText("checksum")) error("Check failed.")
                    val body = StrictJsonFields.parse(payload) ?: error("Invalid queue payload")
                    if (body.keys != setOf("pending", "notices")) error("Check failed.")
                    val pending = body.exactArray("pending")!!.map { raw ->
                        val fields = (raw as? ExactJsonField.ObjectValue)?.fields ?: error("Invalid scan")
                        if (fields.keys != setOf("sessionId", "barcode", "qty", "queueId", "command")) error("Check failed.")
                        QueuedScan(fields.exactText("sessionId")!!, fields.exactText("barcode")!!, fields.exactInt("qty")!!,
                            fields.exactText("queueId")!!, if (fields["command"] == ExactJsonField.Null) null else
                                ReceivingCommandCodec.decode(fields.exactObject("command") ?: error("Invalid command")))
                    }
                    val notices = body.exactArray("notices")!!.map { raw ->
                        val fields = (raw as? ExactJsonField.ObjectValue)?.fields ?: error("Invalid notice")
                        if (fields.keys != setOf("command", "state", "message")) error("Check failed.")
                        val state = ReceivingCommandState.values().single { it.name == fields.exactText("state") }
                        // Stored notices may only carry REJECTED or SUPERSEDED.
                        if (state !in setOf(ReceivingCommandState.REJECTED, ReceivingCommandState.SUPERSEDED)) error("Check failed.")
                        val command = ReceivingCommandCodec.decode(fields.exactObject("command")!!)
                        fields.exactText("message")!!.takeIf { it.length <= 512 } ?: error("Check failed.")
                        ReceivingQueueNotice(command, state, fields.exactText("message")!!)
                    }
                    State(pending, notices).also(::validate)
                }
                else -> error("Invalid queue envelope")
            }
        } catch (e: Exception) {
            // Every failure, including a null hit by !! on a missing field, becomes
            // ScanQueueStorageException.
            throw ScanQueueStorageException()
        }
    }

    private fun legacy(row: Map<String, ExactJsonField>, index: Int): QueuedScan {
        // Legacy rows may omit queueId but must not carry unknown keys. For example, the third row
        // without a queueId gets "legacy-2".
        if (row.keys.any { it !in setOf("sessionId", "barcode", "qty", "queueId") }) error("Check failed.")
        return QueuedScan(row.exactText("sessionId")!!, row.exactText("barcode")!!, row.exactInt("qty")!!,
            if (row.containsKey("queueId")) row.exactText("queueId")!! else "legacy-$index")
    }

    private fun validate(state: State) {
        // Rejects more than MAX_PENDING scans, more than 200 notices, or a repeated queueId.
        if (state.pending.size > ScanQueueCapacity.MAX_PENDING || state.notices.size > 200 ||
            state.pending.map { it.queueId }.toSet().size != state.pending.size) error("Check failed.")
        val commands = state.pending.mapNotNull { it.command } + state.notices.map { it.command }
        // Each tenantBaseUrl, actorId and operationId triple must be unique across pending
        // commands and notice commands together.
        if (commands.map { Triple(it.tenantBaseUrl, it.actorId, it.operationId) }.toSet().size != commands.size) {
            error("Check failed.")
        }
    }

    private fun persist(state: State) {
        // Runs before rendering, so an invalid state never reaches storage.
        validate(state)
        val pending = state.pending.map { scan ->
            linkedMapOf("sessionId" to scan.sessionId, "barcode" to scan.barcode, "qty" to scan.qty,
                "queueId" to scan.queueId, "command" to scan.command?.let(ReceivingCommandCodec::fields))
        }
        val notices = state.notices.map {
            linkedMapOf("command" to ReceivingCommandCodec.fields(it.command), "state" to it.state.name, "message" to it.message)
        }
        val payload = JsonRender.canonicalObj(linkedMapOf("pending" to pending, "notices" to notices))
        val text = JsonRender.canonicalObj(linkedMapOf("schema" to 3, "payload" to payload, "checksum" to sha(payload)))
        // The size limit is checked before storage is touched, so an oversized queue leaves the
        // stored scans intact.
        if (text.length > 1048576)
            throw IllegalStateException("Очередь слишком велика; сохранённые сканы не удалены")
        val actual = bytes.read()
        // If the write fails or reads back differently, this mark stays set and blocks reads until
        // retryPersistence runs.
        bytes.writeState.uncertain = actual to text
        if (!bytes.write(text) || bytes.read() != text) throw ScanQueueWriteException()
        bytes.writeState.uncertain = null
    }

    /**
     * Produces 64 lowercase hex characters, the form compared against the stored checksum.
     */
    private fun sha(raw: String) = MessageDigest.getInstance("SHA-256")
        .digest(raw.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }

    private data class State(val pending: List<QueuedScan>, val notices: List<ReceivingQueueNotice>)
}
