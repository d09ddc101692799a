/*
 * Collects diagnostics (lifecycle, presence, main-thread stalls, HTTP calls, button taps, scan
 * timing and crashes) and ties each record to the signed-in owner and session held together in one
 * atomic State. record() puts at most 256 records in an in-memory queue. drain() moves the current
 * owner's records into a file spool on the single io thread, and flush() hands one spool batch to
 * the single network thread for upload, then acknowledges it and updates backoff back on io.
 * initialize() must run first, because it builds the device descriptor and spool, installs the
 * crash handler and starts the two-second timer that drives presence, stall checks and draining.
 */
package ru.elmelix.tds

import android.app.Activity
import android.content.Context
import android.graphics.Rect
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.Process
import android.os.SystemClock
import android.util.Base64
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import java.io.File
import java.text.SimpleDateFormat
import java.util.Collections
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import java.util.WeakHashMap
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import kotlin.system.exitProcess
import org.json.JSONObject
import ru.elmelix.tds.core.FileTsdDiagnosticSpool
import ru.elmelix.tds.core.SafeTsdUncaughtHandler
import ru.elmelix.tds.core.SupportBreadcrumbs
import ru.elmelix.tds.core.SupportDiagnosticSnapshot
import ru.elmelix.tds.core.TsdDiagnosticBackoff
import ru.elmelix.tds.core.TsdDiagnosticCodec
import ru.elmelix.tds.core.TsdDiagnosticDevice
import ru.elmelix.tds.core.TsdDiagnosticEvent
import ru.elmelix.tds.core.TsdDiagnosticPrivacy
import ru.elmelix.tds.core.TsdDiagnosticRecord
import ru.elmelix.tds.core.TsdDiagnosticUpload

object TsdDiagnostics {
    /**
     * Owner key, server base and bearer token are captured together by refreshAuth. Uploads and
     * supportOwner compare both owner and token, so a new token for the same owner still
     * invalidates older work.
     */
    internal class Auth(val owner: String, val base: String, val token: String)
    /**
     * Always replaced whole through compareAndSet and never mutated, so auth and session are read
     * as a consistent pair. A new State gets a fresh random session id unless one is passed in.
     */
    private class State(val auth: Auth?, val session: String = UUID.randomUUID().toString())
    private val state = AtomicReference(State(null))
    private val supportBreadcrumbs = SupportBreadcrumbs()
    /**
     * Re-derives the owner from the token's second dot-separated segment and its "sub" field. It
     * returns the owner only when owner and token both match what refreshAuth last stored; a
     * missing pref, parse failure or mismatch gives null.
     */
    fun supportOwner(): String? = try {
        val prefs = context?.getSharedPreferences("tds-session", Context.MODE_PRIVATE) ?: return null
        val base = prefs.getString("baseUrl", null) ?: return null
        val token = prefs.getString("accessToken", null) ?: return null
        val part = token.split('.').getOrNull(1) ?: return null
        val subject = JSONObject(String(Base64.decode(part, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)))
            .optString("sub")
        val owner = TsdDiagnosticPrivacy.owner(base, subject) ?: return null
        val current = state.get().auth
        owner.takeIf { current != null && current.owner == it && current.token == token }
    } catch (_: Throwable) { null }

    /**
     * Breadcrumbs are returned only while the caller's key still matches the live owner. An
     * unrecognised screen name falls back to OtherActivity.
     */
    fun supportSnapshot(ownerKey: String?, activityScreen: String): SupportDiagnosticSnapshot? {
        ownerKey ?: return null
        if (supportOwner() != ownerKey) return null
        val current = state.get()
        return supportBreadcrumbs.snapshot(
            ownerKey,
            current.session,
            TsdDiagnosticPrivacy.screen(activityScreen) ?: "OtherActivity"
        )
    }
    internal var context: Context? = null
    internal var spool: FileTsdDiagnosticSpool? = null
    /**
     * Written on the io thread during setup and read from the timer, main and network threads,
     * hence volatile.
     */
    @Volatile internal var device: TsdDiagnosticDevice? = null
    /**
     * Guards initialize. It is reset to false when setup throws or cannot be queued, so a later
     * resumed() tries again.
     */
    internal val started = AtomicBoolean()
    /**
     * Never reset, unlike started, so the timer is scheduled once even if setup is retried.
     */
    private val timerStarted = AtomicBoolean()
    /**
     * Counts events lost to a full queue, a failed or rejected io task, or a failed spool append.
     * drain() passes the count to the spool and zeroes it.
     */
    private val lost = AtomicLong()
    private val pending = ConcurrentLinkedQueue<TsdDiagnosticRecord>()
    /**
     * Kept beside the queue so the 256 cap is checked without walking the ConcurrentLinkedQueue.
     */
    private val pendingSize = AtomicLong()
    /**
     * With one thread, a bounded queue of 32 and AbortPolicy, overflowing submissions throw
     * RejectedExecutionException, which execute() and flush() catch.
     */
    private val io = worker("tds-diagnostics-io", 32)
    private val network = worker("tds-diagnostics-http", 1)
    private val timer = Executors.newSingleThreadScheduledExecutor { runnable ->
        Thread(runnable, "tds-diagnostics-timer").apply { isDaemon = true }
    }
    /**
     * Daemon threads, so these executors never keep the process alive.
     */
    private fun worker(name: String, capacity: Int) = ThreadPoolExecutor(
        1, 1, 0L, TimeUnit.SECONDS,
        ArrayBlockingQueue(capacity),
        { runnable -> Thread(runnable, name).apply { isDaemon = true } },
        ThreadPoolExecutor.AbortPolicy()
    )
    /**
     * Set in flush() when a batch is taken and cleared once its acknowledgement finishes or is
     * abandoned, so at most one batch is in flight.
     */
    internal val uploading = AtomicBoolean()
    internal val backoff = TsdDiagnosticBackoff()
    private val main = Handler(Looper.getMainLooper())

    @Volatile internal var screen: String = "OtherActivity"
    /**
     * Activities between resumed() and paused(). While it is non-empty, tick records presence,
     * checks for stalls and flushes.
     */
    internal val foreground: MutableSet<Activity> =
        Collections.newSetFromMap(ConcurrentHashMap<Activity, Boolean>())
    internal val codec = TsdDiagnosticCodec(AndroidJson())
    /**
     * Read and written only by the timer thread in tick.
     */
    private var lastPresence = 0L
    /**
     * Holds the elapsedRealtime at which a main-thread ping was posted; zero means no ping is
     * outstanding.
     */
    private val pingAt = AtomicLong()
    /**
     * Limits stall records to one per outstanding ping.
     */
    private val stallRecorded = AtomicBoolean()

    /**
     * The heavy setup runs on the io thread. If that task is rejected or throws, started is
     * cleared, and the rethrown exception is counted as lost by execute().
     */
    fun initialize(value: Context) {
        if (!started.compareAndSet(false, true)) return
        context = value.applicationContext
        if (!execute {
                try {
                    val app = requireNotNull(context)
                    val prefs = app.getSharedPreferences("tds-diagnostics", Context.MODE_PRIVATE)
                    // A stored id is reused only if it passes the uuid check. Otherwise a new one
                    // is written with commit, which is synchronous, so it is on disk before setup
                    // goes on.
                    val installationId = prefs.getString("installationId", null)
                        ?.takeIf(TsdDiagnosticPrivacy::uuid)
                        ?: UUID.randomUUID().toString().also {
                            prefs.edit().putString("installationId", it).commit()
                        }
                    val packageInfo = app.packageManager.getPackageInfo(app.packageName, 0)
                    // From API level P the long version code is truncated to Int; older releases
                    // use the deprecated versionCode.
                    val versionCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) packageInfo.longVersionCode.toInt() else packageInfo.versionCode
                    device = TsdDiagnosticDevice(
                        installationId,
                        TsdDiagnosticPrivacy.deviceName("${Build.MANUFACTURER} ${Build.MODEL}"),
                        versionCode,
                        packageInfo.versionName ?: "0.0.0"
                    )
                    spool = FileTsdDiagnosticSpool(File(app.filesDir, "diagnostics"), codec)
                    // refreshAuth runs after the spool exists, so bind and importCrash have a
                    // target. The crash handler is installed after device is set.
                    refreshAuth()
                    installCrashHandler()
                } catch (error: Exception) {
                    started.set(false)
                    throw error
                }
            }) started.set(false)
        if (timerStarted.compareAndSet(false, true)) {
            // Every throwable is swallowed because an exception escaping a scheduled task would
            // suppress all later runs. The first run is after 1 s, then each run starts 2 s after
            // the previous one ends.
            timer.scheduleWithFixedDelay({
                try { tick() } catch (_: Throwable) {}
            }, 1, 2, TimeUnit.SECONDS)
        }
    }

    /**
     * With auth null, record, drain and flush do nothing until refreshAuth reads the prefs again.
     * The new State also starts a new session id.
     */
    fun invalidateSession() {
        state.set(State(null))
        supportBreadcrumbs.clear()
    }
    fun sessionChanged() { execute { refreshAuth(); drain(); flush() } }
    /**
     * The session id is kept when the owner is unchanged (including null to null) and regenerated
     * otherwise. For example, a new token for the same owner keeps the session but replaces Auth.
     * If another thread swapped State first, the compareAndSet fails and this call returns without
     * binding. A successful swap rebinds the spool and re-imports crash files even when nothing
     * changed.
     */
    internal fun refreshAuth() {
        val current = state.get()
        val app = context ?: return
        val all = app.getSharedPreferences("tds-session", Context.MODE_PRIVATE).all
        val base = all["baseUrl"] as? String
        val token = all["accessToken"] as? String
        val subject = try {
            token?.split('.')?.getOrNull(1)?.let { part ->
                JSONObject(
                    String(
                        Base64.decode(
                            part,
                            Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP
                        )
                    )
                )
                    .optString("sub")
            }
        } catch (_: Throwable) { null }
        val owner = if (base != null && subject != null) TsdDiagnosticPrivacy.owner(base, subject) else null
        val nextAuth = owner?.let { key ->
            val currentToken = token ?: return@let null
            val currentBase = base ?: return@let null
            Auth(key, currentBase, currentToken)
        }
        // Null auth compared with null auth also keeps the session.
        val nextSession = when {
            current.auth?.owner == nextAuth?.owner -> current.session
            else -> UUID.randomUUID().toString()
        }
        val next = State(nextAuth, nextSession)
        if (!state.compareAndSet(current, next)) return
        nextAuth?.let {
            spool?.bind(it.owner)
            importCrash(it.owner)
        }
    }
    /**
     * initialize runs first so context exists. screen is set on the caller thread before the
     * queued record reads it as its default.
     */
    fun resumed(activity: Activity) {
        initialize(activity)
        foreground += activity
        screen = TsdDiagnosticPrivacy.screen(activity.javaClass.simpleName) ?: "OtherActivity"
        execute { refreshAuth(); record("lifecycle", "screen_resume"); drain(); flush() }
    }
    /**
     * The paused activity's own screen is passed explicitly, because screen may already name the
     * next activity. Any pending tap-down for it is dropped.
     */
    fun paused(activity: Activity) {
        record("lifecycle", "screen_pause", TsdDiagnosticPrivacy.screen(activity.javaClass.simpleName))
        foreground -= activity
        down.remove(activity)
    }
    /**
     * A new formatter is built per call because SimpleDateFormat is not thread-safe. It gives UTC
     * time with milliseconds.
     */
    private fun nowIso(): String = SimpleDateFormat(
        "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
        Locale.US
    ).apply {
        timeZone = TimeZone.getTimeZone("UTC")
    }.format(Date())

    /**
     * Duration is clamped to 0..120000 ms, so 130000 becomes 120000 and -5 becomes 0. A status
     * outside 100..599 becomes null.
     */
    private fun event(
        kind: String,
        name: String,
        screenOverride: String? = screen,
        duration: Long? = null,
        status: Int? = null,
        error: String? = null,
        frames: List<String> = emptyList(),
        count: Long? = null
    ) = TsdDiagnosticEvent(
        UUID.randomUUID().toString(),
        state.get().session,
        nowIso(),
        kind,
        name,
        TsdDiagnosticPrivacy.screen(screenOverride),
        duration?.coerceIn(0, 120_000),
        status?.takeIf { it in 100..599 },
        TsdDiagnosticPrivacy.errorClass(error),
        frames,
        count
    )

    /**
     * Nothing is recorded without auth. A boundary from an older owner or session drops the event,
     * and the boundary's device and screen win over the current ones. All throwables are swallowed
     * so callers are never disturbed.
     */
    private fun record(
        kind: String,
        name: String,
        screenOverride: String? = screen,
        duration: Long? = null,
        status: Int? = null,
        error: String? = null,
        boundary: Boundary? = null
    ) {
        try {
            val current = state.get()
            val auth = current.auth ?: return
            if (boundary != null && (
                    auth.owner != boundary.owner ||
                        current.session != boundary.session
                    )) return
            val recordDevice = boundary?.device ?: device ?: return
            val eventBase = event(kind, name, boundary?.screen ?: screenOverride, duration, status, error)
            val record = TsdDiagnosticRecord(
                auth.owner,
                recordDevice,
                eventBase.copy(sessionId = current.session)
            )
            if (record.event.screen == screen) {
                supportBreadcrumbs.note(auth.owner, record.event)
            }
            // The counter is incremented before the check. The 257th record raises it to 257, is
            // undone, and counts as lost.
            if (pendingSize.incrementAndGet() > 256) {
                pendingSize.decrementAndGet()
                lost.incrementAndGet()
            } else pending.add(record)
        } catch (_: Throwable) {}
    }
    /**
     * Returns false only when the io queue rejects the task. Exceptions thrown inside the task are
     * counted as lost rather than propagated.
     */
    private fun execute(task: () -> Unit): Boolean = try {
        io.execute {
            try {
                task()
            } catch (_: Exception) {
                lost.incrementAndGet()
            }
        }
        true
    } catch (_: RejectedExecutionException) {
        lost.incrementAndGet()
        false
    }

    /**
     * Polls at most 256 records per call. Records for another owner are discarded without counting
     * as lost. A failed append counts the whole batch as lost and rethrows.
     */
    internal fun drain() {
        val auth = state.get().auth ?: return
        val target = spool ?: return
        val records = mutableListOf<TsdDiagnosticRecord>()
        repeat(256) {
            pending.poll()?.also {
                pendingSize.decrementAndGet()
                if (it.ownerKey == auth.owner) records += it
            } ?: return@repeat
        }
        if (records.isNotEmpty()) {
            try {
                target.appendAll(records)
            } catch (error: Exception) {
                lost.addAndGet(records.size.toLong())
                throw error
            }
        }
        val droppedCount = lost.getAndSet(0L)
        if (droppedCount > 0) target.noteDropped(droppedCount)
        // reportDropped receives a fresh overflow record on every drain that reaches this point.
        val recordDevice = device ?: return
        val r = TsdDiagnosticRecord(
            auth.owner,
            recordDevice,
            event("overflow", "spool_overflow", count = 1L)
        )
        target.reportDropped(r)
    }

    /**
     * Weak keys let a destroyed activity be collected. The value is the button under the finger at
     * ACTION_DOWN.
     */
    private var down = WeakHashMap<Activity, View>()

    /**
     * Runs on the timer thread. Presence is recorded at most every 30 s while something is in the
     * foreground.
     */
    private fun tick() {
        val now = SystemClock.elapsedRealtime()
        if (foreground.isNotEmpty()) {
            if (now - lastPresence >= 30_000) { lastPresence = now; record("presence", "foreground") }
            // A ping posted to the main thread clears pingAt; if it stays set for 5 s a stall is recorded.
            val markedAt = pingAt.get()
            if (markedAt != 0L) {
                val lag = now - markedAt
                // Example: a ping posted at 10000 ms that is still pending at a tick at 16000 ms
                // gives a lag of 6000 and one stall record with that duration.
                if (lag >= 5_000 && stallRecorded.compareAndSet(false, true)) {
                    record("stall", "main_loop_delay", duration = lag)
                }
            } else if (pingAt.compareAndSet(0L, now)) {
                main.post { pingAt.set(0L); stallRecorded.set(false) }
            }
        } else { pingAt.set(0L); stallRecorded.set(false) }
        // draining keeps drain tasks from piling up in the io queue. It is cleared in finally, or
        // at once if the task is rejected.
        if (draining.compareAndSet(false, true) && !execute {
                try {
                    drain()
                    if (foreground.isNotEmpty()) flush()
                } finally { draining.set(false) }
            }) draining.set(false)
    }
    internal val draining = AtomicBoolean()

    /**
     * Guards run in order: auth, spool, backoff, then the uploading flag. The flag is taken last,
     * so earlier returns never need to release it.
     */
    internal fun flush() {
        val auth = state.get().auth ?: return
        val target = spool ?: return
        if (!backoff.ready(SystemClock.elapsedRealtime())) return
        if (!uploading.compareAndSet(false, true)) return
        val batch = target.batch(auth.owner)
        if (batch.isEmpty()) { uploading.set(false); return }
        try {
            network.execute {
                val currentAuth = state.get().auth
                // Owner and token are rechecked on the network thread. If either changed after the
                // batch was taken, nothing is sent or acknowledged.
                if (currentAuth == null || currentAuth.owner != auth.owner || currentAuth.token != auth.token) {
                    uploading.set(false)
                    return@execute
                }
                val result = TsdDiagnosticUpload(HttpUrlClient(), codec).attempt(auth.base, auth.token, auth.owner, batch)
                // Acknowledgement and backoff updates go back to the io thread. If that queue is
                // full, the batch stays unacknowledged and uploading is released.
                if (!execute {
                        try {
                        // On rejection every event id in the batch is acknowledged, and it is
                        // counted as dropped only if that owner is still signed in. Otherwise only
                        // the accepted ids are acknowledged.
                        if (result.rejected) {
                            target.acknowledge(auth.owner, batch.map { it.event.eventId }.toSet())
                            if (state.get().auth?.owner == auth.owner) target.noteDropped(batch.size.toLong())
                        } else target.acknowledge(auth.owner, result.accepted)
                            val now = SystemClock.elapsedRealtime()
                            // Any accepted id or an outright rejection counts as a response. A
                            // server retry delay also pushes the next attempt back.
                            backoff.result(
                                now,
                                result.accepted.isNotEmpty() || result.rejected
                            )
                            if (result.retryDelayMs > 0) {
                                backoff.deferUntil(now + result.retryDelayMs)
                            }
                        } finally { uploading.set(false) }
                    }) uploading.set(false)
            }
        } catch (_: RejectedExecutionException) { uploading.set(false) }
    }

    /**
     * Captures who, when and where before an HTTP request. The trimmed base plus one slash must
     * prefix the URL, so base "X/api/" matches "X/api/orders" but not "X/apiv2". A missing
     * Authorization header passes; a different bearer value does not.
     */
    fun boundary(url: String, headers: Map<String, String>): Boundary? {
        val current = state.get()
        val auth = current.auth ?: return null
        val currentDevice = device ?: return null
        if (!url.startsWith("${auth.base.trimEnd('/')}/")) return null
        val authorization = headers.entries.firstOrNull { it.key.equals("Authorization", true) }?.value
        if (authorization != null && authorization != "Bearer ${auth.token}") return null
        return Boundary(auth.owner, current.session, screen, currentDevice)
    }

    /**
     * Skipped when the owner or session changed after the boundary was taken, or when httpName
     * yields no name. Duration is converted from nanoseconds to milliseconds, and only the error's
     * class name is kept.
     */
    fun http(
        boundary: Boundary?,
        method: String,
        url: String,
        startedNanos: Long,
        status: Int,
        error: Throwable?
    ) {
        val current = state.get()
        if (boundary == null || current.auth?.owner != boundary.owner ||
            current.session != boundary.session) return
        record(
            "http",
            TsdDiagnosticPrivacy.httpName(method, url) ?: return,
            duration = (System.nanoTime() - startedNanos) / 1_000_000,
            status = status,
            error = error?.javaClass?.name,
            boundary = boundary
        )
    }

    fun scanFinished(startedNanos: Long) { record("action", "scan_callback", duration = (System.nanoTime() - startedNanos) / 1_000_000) }
    /**
     * Only buttons whose resource entry name appears here are tracked. receiving and receivingV2
     * both produce tap_receiving.
     */
    private val taps = mapOf(
        "accept" to "tap_accept", "manualInput" to "tap_manual_input", "cameraScan" to "tap_camera",
        "notFound" to "tap_not_found", "dobor" to "tap_dobor", "manualDone" to "tap_manual_done",
        "manualQty" to "tap_quantity", "nextOrder" to "tap_next_order", "pause" to "tap_pause",
        "showAll" to "tap_show_all", "pickingSettings" to "tap_settings", "refresh" to "tap_refresh",
        "flush" to "tap_flush", "openOrder" to "tap_open_order", "picking" to "tap_picking",
        "receiving" to "tap_receiving", "receivingV2" to "tap_receiving", "arrival" to "tap_arrival",
        "putaway" to "tap_putaway", "inventory" to "tap_inventory", "fboShipping" to "tap_fbo_shipping",
        "noDealShipment" to "tap_no_deal_shipment", "packing" to "tap_packing", "shipout" to "tap_shipout"
    )
    /**
     * A tap counts only when ACTION_UP lands on the same view instance that ACTION_DOWN hit.
     * ACTION_CANCEL forgets the down.
     */
    fun touch(activity: Activity, event: MotionEvent) {
        if (event.actionMasked == MotionEvent.ACTION_DOWN) {
            hit(activity.window.decorView, event.rawX.toInt(), event.rawY.toInt())?.let { down[activity] = it }
        }
        if (event.actionMasked == MotionEvent.ACTION_UP) {
            val view = down.remove(activity) ?: return
            if (hit(activity.window.decorView, event.rawX.toInt(), event.rawY.toInt()) !== view) return
            val name = try { view.resources.getResourceEntryName(view.id) } catch (_: Throwable) { null }
            taps[name]?.let { record("action", it) }
        } else if (event.actionMasked == MotionEvent.ACTION_CANCEL) down.remove(activity)
    }
    /**
     * Children are searched last to first, so the topmost child is tried first. A view must be
     * shown, enabled and contain the point in its visible rect. The result is the deepest Button
     * whose entry name is in taps. A view without an id makes getResourceEntryName throw, which is
     * treated as no name.
     */
    private fun hit(root: View, x: Int, y: Int): View? {
        if (!root.isShown || !root.isEnabled) return null
        val bounds = Rect()
        if (!root.getGlobalVisibleRect(bounds) || !bounds.contains(x, y)) return null
        if (root is ViewGroup) for (index in root.childCount - 1 downTo 0) {
            hit(root.getChildAt(index), x, y)?.let { return it }
        }
        if (root !is Button) return null
        val name = try { root.resources.getResourceEntryName(root.id) } catch (_: Throwable) { null }
        return root.takeIf { name in taps }
    }

    /** Installs a default handler that saves an uncaught crash as a record file in the diagnostics directory. */
    internal fun installCrashHandler() {
        // With no earlier handler, the fallback kills the process with exit code 10.
        val previous = Thread.getDefaultUncaughtExceptionHandler() ?: Thread.UncaughtExceptionHandler { _, _ ->
            Process.killProcess(Process.myPid())
            exitProcess(10)
        }
        Thread.setDefaultUncaughtExceptionHandler(SafeTsdUncaughtHandler({ fatal ->
            val current = state.get()
            val auth = current.auth
            val crashDevice = device
            val app = context
            // Without auth, device or context the crash is not saved.
            if (auth == null || crashDevice == null || app == null) return@SafeTsdUncaughtHandler
            val record = TsdDiagnosticRecord(auth.owner, crashDevice,
                event(
                    "crash",
                    "uncaught",
                    error = fatal.javaClass.name,
                    frames = TsdDiagnosticPrivacy.frames(fatal)
                ).copy(sessionId = current.session))
            val bytes = codec.encodeRecord(record).toByteArray()
            // Records over 8192 bytes are not written. The file name carries the session id, so a
            // later crash in the same session replaces the earlier one.
            if (bytes.size <= 8192) FileTsdDiagnosticSpool.atomicWrite(
                File(app.filesDir, "diagnostics/crash-${current.session}.json"),
                bytes
            )
        }, previous))
    }

    /**
     * Files are handled newest first. Only the four newest complete .json files of at most 8192
     * bytes are decoded, and only those for this owner reach the spool. Every listed file is
     * deleted, including .json.tmp files and records for other owners.
     */
    private fun importCrash(owner: String) {
        val app = context ?: return
        val files = File(app.filesDir, "diagnostics").listFiles().orEmpty()
            .filter { it.name.startsWith("crash-") && (it.name.endsWith(".json") || it.name.endsWith(".json.tmp")) }
            .sortedByDescending { it.lastModified() }
        files.forEachIndexed { index, file ->
            // A corrupt crash artifact must not suppress later valid artifacts.
            val decoded = if (index >= 4 || !file.name.endsWith(".json") ||
                file.length() > 8192) null else {
                try { codec.decodeRecord(file.readText()) } catch (_: Throwable) { null }
            }
            if (decoded != null && decoded.ownerKey == owner) spool?.append(decoded)
            file.delete()
        }
    }

    /**
     * Snapshot taken before a request, so its HTTP record keeps the screen and session from when
     * it started.
     */
    class Boundary(
        internal val owner: String,
        internal val session: String,
        internal val screen: String,
        internal val device: TsdDiagnosticDevice
    )
}
