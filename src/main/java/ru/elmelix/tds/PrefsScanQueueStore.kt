/*
 * Backs PersistentScanQueueStore with a SharedPreferences file by giving it a ScanQueueBytes that
 * reads and writes one string under "pending". The file name comes from an explicit storage name,
 * otherwise from a SHA-256 hex digest of the tenant base URL, otherwise from QueueScope.name. Each
 * public method forwards unchanged to the persistent store. All instances in the process share one
 * lock, and instances that resolve to the same data directory and file name share one
 * ScanQueueWriteState, so their writes are serialised and report the same write health.
 */
package ru.elmelix.tds

import android.content.Context
import java.security.MessageDigest
import ru.elmelix.tds.core.PersistentScanQueueStore
import ru.elmelix.tds.core.QueuedScan
import ru.elmelix.tds.core.ReceivingCommandReply
import ru.elmelix.tds.core.ReceivingQueueNotice
import ru.elmelix.tds.core.ScanQueueBytes
import ru.elmelix.tds.core.ScanQueueStore
import ru.elmelix.tds.core.ScanQueueWriteState

/** Журнал доставки приёмки, которую выполняет [PersistentScanQueueStore]. */
class PrefsScanQueueStore(
    context: Context,
    storageName: String? = null,
    tenantBaseUrl: String? = null,
) : ScanQueueStore {
    /**
     * storageName takes precedence even when tenantBaseUrl is also given.
     */
    private val name = storageName
        ?: tenantBaseUrl?.let {
            // The 32-byte digest becomes 64 hex characters, since "%02x" pads each byte to two
            // (0x0a gives "0a"); the same URL always maps to the same file name.
            val tenantDigest = MessageDigest.getInstance("SHA-256")
                .digest(it.toByteArray())
                .joinToString("") { byte -> "%02x".format(byte) }
            "tds-scan-queue-v2-$tenantDigest"
        } ?: QueueScope.name(context, "tds-scan-queue")
    private val prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE)
    /**
     * Includes the data directory, so instances naming the same file resolve to the same
     * WRITE_STATES entry.
     */
    private val identity = "${context.applicationInfo.dataDir}/$name"

    // Одно состояние записи на файл хранилища, общее для всех экземпляров в процессе.
    private val health = synchronized(LOCK) {
        // getOrPut runs under LOCK so that two instances created at once cannot install separate
        // states for one identity; this class never removes entries.
        WRITE_STATES.getOrPut(identity) { ScanQueueWriteState() }
    }
    private val store = PersistentScanQueueStore(object : ScanQueueBytes {
        // The same LOCK that guards WRITE_STATES, so writes to every queue file in the process are
        // serialised against each other.
        override val lock: Any = LOCK
        override val writeState: ScanQueueWriteState = health

        // Returns null until something has been stored.
        override fun read(): String? = prefs.getString(KEY, null)

        // commit writes synchronously and returns whether the write succeeded, which is passed on
        // as the Boolean result.
        override fun write(raw: String): Boolean =
            prefs.edit().putString(KEY, raw).commit()
    })

    override val supportsCommands: Boolean = true

    override fun load(): List<QueuedScan> = store.load()
    override fun save(scans: List<QueuedScan>) = store.save(scans)
    override fun update(change: (List<QueuedScan>) -> List<QueuedScan>) = store.update(change)
    override fun resolve(
        scan: QueuedScan,
        reply: ReceivingCommandReply,
    ): Boolean = store.resolve(scan, reply)

    override fun notices(): List<ReceivingQueueNotice> = store.notices()
    override fun acknowledgeNotice(
        operationId: String,
        fingerprint: String,
    ) = store.acknowledgeNotice(operationId, fingerprint)

    override fun retryPersistence() = store.retryPersistence()

    private companion object {
        const val KEY = "pending"
        val LOCK = Any()
        val WRITE_STATES = HashMap<String, ScanQueueWriteState>()
    }
}
