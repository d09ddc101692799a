package ru.elmelix.tds

import android.content.Context
import java.security.MessageDigest
import ru.elmelix.tds.core.ReceivingCommandScope
import ru.elmelix.tds.core.ReceivingRetryGate
import ru.elmelix.tds.core.ReceivingRetryJitter
import ru.elmelix.tds.core.ScanClock
import ru.elmelix.tds.core.ScanQueueBytes
import ru.elmelix.tds.core.ScanQueueWriteState
import ru.elmelix.tds.core.TenantAddress

/**
 * Журналы повторной отправки приёмки: один [ReceivingRetryGate] на кабинет, actor, scope кабинета
 * и режим (боевой или учебный) на весь процесс, потому что гейт держит текущую отправку в памяти.
 */
object ReceivingRetryGates {
    private const val KEY = "journal"
    private val GATES = HashMap<String, ReceivingRetryGate>()

    fun get(
        context: Context,
        tenant: TenantAddress,
        scope: ReceivingCommandScope,
        demo: Boolean,
    ): ReceivingRetryGate {
        val owner = "${tenant.baseUrl}\n${scope.actorId}\n${scope.cabinetScope}\n$demo"
        val digest = MessageDigest.getInstance("SHA-256")
            .digest(owner.toByteArray())
            .joinToString("") { byte -> "%02x".format(byte) }
        val name = (if (demo) "tds-demo-receiving-retry-" else "tds-receiving-retry-v2-") + digest
        // The data directory is part of the key, as in PrefsScanQueueStore, so the same file always
        // resolves to the same gate.
        val identity = "${context.applicationInfo.dataDir}/$name"
        return synchronized(GATES) {
            GATES.getOrPut(identity) {
                val prefs = context.applicationContext.getSharedPreferences(name, Context.MODE_PRIVATE)
                val writeState = ScanQueueWriteState()
                // Each journal has its own lock: the gate takes it only under its own monitor.
                val lock = Any()
                ReceivingRetryGate(
                    object : ScanQueueBytes {
                        override val lock: Any = lock
                        override val writeState: ScanQueueWriteState = writeState

                        override fun read(): String? = prefs.getString(KEY, null)

                        // commit() is synchronous and reports whether the write persisted.
                        override fun write(raw: String): Boolean =
                            prefs.edit().putString(KEY, raw).commit()
                    },
                    ScanClock { System.currentTimeMillis() },
                    ReceivingRetryJitter,
                )
            }
        }
    }
}
