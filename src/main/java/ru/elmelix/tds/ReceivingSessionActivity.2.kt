package ru.elmelix.tds

import android.widget.EditText
import android.widget.TextView
import ru.elmelix.tds.core.QueuedScan
import ru.elmelix.tds.core.ReceivingCaptureContext
import ru.elmelix.tds.core.ReceivingCommand
import ru.elmelix.tds.core.ReceivingCommandScope
import ru.elmelix.tds.core.ReceivingScreen
import ru.elmelix.tds.core.TenantAddress

/**
 * Экран сессии приёмки: паллет, ячейка и короба, офлайн-очередь сканов и восстановление
 * сессии с сервера.
 */
open class ReceivingSessionActivity : TdsActivity() {
    private lateinit var cellField: EditText
    private var commandScope: ReceivingCommandScope? = null
    private var contextEpoch = 0L
    private var currentPalletId: Int? = null
    private var legacyUnscoped = false
    private var pendingCapture: ReceivingCommand? = null
    private var placementBuffer = false
    private var restoredTotal = 0

    private lateinit var result: TextView
    @Volatile
    private var screenResumed = false
    private var sending = false
    private var session: Session? = null
    // Причина, по которой очередь сканов не читается; null — хранилище в порядке.
    private var storageProblem: String? = null
    private var viewBaseUrl: String? = null
    private var viewToken: String? = null
    private var sessionId = ""
    private var expected: Map<String, Int>? = null
    private var palletBarcode: String? = null
    private var palletLocation: String? = null
    private var totalsStale = false
    private var restoredKeys: List<String>? = null
    // Паллеты и ячейки, принятые в этой сессии.
    private val pallets = linkedSetOf<String>()
    private val cells = linkedSetOf<String>()

    // Экран жив, а адрес и токен совпадают и с переданными, и с текущим входом.
    private fun sameLogin(address: TenantAddress? = tenant, token: String? = accessToken): Boolean =
        !isDestroyed && !isFinishing && address?.baseUrl == viewBaseUrl && token != null &&
            token == viewToken && tenant?.baseUrl == viewBaseUrl &&
            accessToken == viewToken
    private var boxes: List<ReceivingScreen.Box>? = null

    private fun readPending(): List<QueuedScan>? = try {
        queue.pending().also { storageProblem = null }
    } catch (e: Exception) {
        storageProblem = "Хранилище сканов требует проверки · отправка остановлена, данные сохранены"
        null
    }

    /// Кнопки доступны, только если вход прежний, отправки нет, очередь читается, scope есть,
    /// owner не прерван и в очереди нет сканов без command или сканов этой сессии. Иначе
    /// причина пишется в result.
    private fun controlsReady(): Boolean {
        // readPending сам записывает причину поломки хранилища в storageProblem.
        val scans = readPending()
        val interrupted = ownerInterrupted()
        val ready = sameLogin() && !sending && scans != null && pendingCapture == null &&
            commandScope != null &&
            !interrupted && !legacyUnscoped &&
            scans.all { scan ->
                val command = scan.command
                // A scan without a command, or one still queued for this session, keeps the
                // controls locked until it is reconciled.
                command != null && scan.sessionId != sessionId
            }
        // storageProblem wins over every other reason because readPending set or cleared it in
        // this same call.
        if (!ready) result.text = storageProblem ?: when {
            !sameLogin() -> "Вход изменился · откройте приёмку заново"
            interrupted -> "Исходная запись предыдущей отправки требует сверки · действие не отправлено"
            commandScope == null -> "Обновите состояние · исходный кабинет не подтверждён"
            legacyUnscoped -> "Сканы прежней версии сохранены · нужна сверка результата, повторная отправка запрещена"
            scans?.any { it.command == null } == true ->
                "Сканы прежней версии сохранены · нужна сверка результата, повторная отправка запрещена"
            else -> "Сначала подтвердите сохранённые сканы этой сессии · паллет не изменён"
        }
        return ready
    }

    /**
     * With no scope or no tenant nothing counts as interrupted; any failure from the gate counts
     * as interrupted, so the controls stay locked.
     */
    private fun ownerInterrupted(): Boolean = commandScope?.let {
        val address = tenant ?: return@let false
        try {
            retryGate(address, it).hasInterruptedOwner()
        } catch (e: Throwable) {
            true
        }
    } ?: false

    /// Бросает IllegalStateException, если экран не активен, вход или scope сменились, owner
    /// прерван или в очереди есть сканы без command либо сканы этой сессии.
    private fun requireControlWorker(address: TenantAddress?, token: String?, scope: ReceivingCommandScope?) {
        // Reads the queue directly, so a storage failure propagates as an exception instead of
        // being recorded in storageProblem.
        val same = screenResumed && sameLogin(address, token) && commandScope == scope &&
            !ownerInterrupted() &&
            queue.pending().let { scans ->
                scans.all { it.command != null && it.sessionId != sessionId }
            }
        check(same)
    }

    private fun invalidateCapture(address: TenantAddress?, token: String?): Boolean {
        // Bumping the epoch makes a restore already in flight discard its response when it
        // arrives.
        contextEpoch++
        captureContext = null
        // A thrown exception and a false from the cache both count as failure; the caller gets
        // false and the reason is shown.
        return runCatching { contextCache.invalidate(address, token, sessionId) }.getOrDefault(false)
            .also {
                if (!it) result.text = "Не удалось сохранить смену контекста · действие не отправлено"
            }
    }

    private var captureContext: ReceivingCaptureContext? = null

    /** Номер последнего запуска восстановления; ответы прежних запусков отбрасываются. */
    private var restoreSerial = 0L

    private fun restoreSession() {
        val address = tenant ?: return
        val token = accessToken ?: return
        if (!screenResumed || sessionId.isBlank() || !sameLogin(address, token)) return
        // Taken before the worker starts, so the UI callback can tell whether the context changed
        // or a newer restore began meanwhile.
        val epoch = contextEpoch
        val serial = ++restoreSerial
        launchWorker {
            // A failed scope or session fetch becomes null instead of ending the worker.
            val fetchedScope = try {
                commandClient.scope(address, token)
            } catch (e: Throwable) {
                null
            }
            val remote = try {
                client.session(address, token, sessionId)
            } catch (e: Throwable) {
                null
            }
            runOnUiThread {
                // epoch и serial отсекают ответы, устаревшие после смены контекста или нового запуска.
                if (!screenResumed || !sameLogin(address, token) || epoch != contextEpoch ||
                    serial != restoreSerial) return@runOnUiThread
                // Полученный scope заменяет текущий; при ошибке остаётся прежний.
                fetchedScope?.let { commandScope = it }
                // Without a session from the server the local state stays as it is, but the queue
                // label and pumping still run.
                if (remote == null) {
                    updateQueueLabel()
                    pumpScans()
                    return@runOnUiThread
                }
                // Контекст сохраняется в кеше; если его не удалось получить или сохранить,
                // кеш для сессии сбрасывается.
                val restoredContext = fetchedScope
                    ?.let { scope -> runCatching { remote.target?.capture(address, scope) }.getOrNull() }
                    ?.takeIf { runCatching { contextCache.save(address, token, it) }.getOrDefault(false) }
                captureContext = restoredContext
                // The result of this invalidation is ignored; a failure here does not stop the
                // restore.
                if (restoredContext == null) runCatching { contextCache.invalidate(address, token, sessionId) }
                expected = remote.expected
                restoredTotal = remote.totalScanned
                // Пока идёт отправка, восстановленные итоги считаются устаревшими.
                totalsStale = sending
                restoredKeys = remote.palletKeys
                boxes = remote.boxes
                currentPalletId = remote.currentPalletId
                placementBuffer = remote.placementMode.buffer
                palletBarcode = remote.palletBarcode
                palletLocation = remote.palletLocation
                // A blank barcode leaves pallets, cells, the cell field and the phase text
                // untouched.
                if (remote.palletBarcode.isNotBlank()) {
                    pallets += remote.palletBarcode
                    if (remote.palletLocation.isNotBlank()) cells += remote.palletLocation
                    // Only fills an empty field, so a cell the user already typed is kept.
                    if (cellField.text.isNullOrBlank()) cellField.setText(remote.palletLocation)
                    findViewById<TextView>(R.id.phase).text =
                        getString(R.string.receiving_pallet_accepted, palletBarcode, palletLocation)
                }
                bindParity()
                updateQueueLabel()
                pumpScans()
            }
        }
    }

    companion object
}
