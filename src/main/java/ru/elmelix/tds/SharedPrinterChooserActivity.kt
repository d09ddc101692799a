/*
 * Lists the shared printer profiles from a tenant catalog and saves the tapped one as the printer
 * choice for the pending owner. onCreate captures that owner and calls load. load fetches the
 * catalog on a worker and rebuilds the button rows on the UI thread. A generation counter and the
 * owner check in current() make late replies, old buttons and owner changes do nothing. RESULT_OK
 * is set only after prefs.select reports success.
 */
package ru.elmelix.tds

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.concurrent.thread
import ru.elmelix.tds.core.SharedPrinterCatalogClient
import ru.elmelix.tds.core.SharedPrinterProfile
import ru.elmelix.tds.core.TenantAddress

open class SharedPrinterChooserActivity : TdsActivity() {
    private lateinit var session: Session
    private lateinit var status: TextView
    private lateinit var rows: LinearLayout
    private lateinit var owner: String
    /**
     * The store gets a lambda that rereads the pending owner on each use, not the owner captured
     * in onCreate.
     */
    private val prefs by lazy { PrefsSharedPrinterSelection(this) { PrefsSourceSwitchPending.owner(this) } }
    /**
     * Each load increments this value. A worker's callback and the buttons it builds act only
     * while their captured epoch still equals it. Example: load A takes 1, a reload takes 2, and
     * A's late reply is dropped.
     */
    private var generation = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_shared_printer_chooser)
        session = Session(this)
        // With no pending owner there is nothing to choose for, so the activity closes before any
        // view is bound.
        owner = PrefsSourceSwitchPending.owner(this) ?: run { finish(); return }
        status = findViewById(R.id.shared_printer_status)
        rows = findViewById(R.id.shared_printer_rows)
        findViewById<Button>(R.id.shared_printer_cancel).setOnClickListener { setResult(Activity.RESULT_CANCELED); finish() }
        findViewById<Button>(R.id.shared_printer_reload).setOnClickListener { load() }
        load()
    }

    protected open fun createCatalogClient(): SharedPrinterCatalogClient = SharedPrinterCatalogClient(HttpUrlClient(), AndroidJson())
    /**
     * The default starts a new plain thread; the work itself posts back with runOnUiThread.
     */
    protected open fun launchCatalogWorker(work: () -> Unit) { thread(block = work) }

    /**
     * True only while the activity is alive and the pending owner still matches the one captured
     * at creation.
     */
    private fun current(): Boolean = !isDestroyed && PrefsSourceSwitchPending.owner(this) == owner

    private fun load() {
        if (!current()) return
        // A missing base URL, a null parse result or a missing token ends the load silently,
        // leaving the old rows and status.
        val address = session.baseUrl?.let { TenantAddress.parse(it) } ?: return
        val token = session.accessToken ?: return
        val epoch = ++generation
        rows.removeAllViews()
        status.text = "Читаю принтеры кабинета…"
        launchCatalogWorker {
            // The catalog is loaded off the UI thread and accepted only while
            // the owner is unchanged and no newer load has started.
            val outcome = runCatching { createCatalogClient().load(address, token) }
            runOnUiThread {
                if (!current() || epoch != generation) return@runOnUiThread
                val catalog = outcome.getOrNull()
                // A non-blank server error takes precedence over the other messages, and any
                // profiles still get listed. A thrown exception yields a null catalog and no rows.
                status.text = when {
                    catalog?.error?.isNotBlank() == true -> catalog.error
                    catalog == null -> "Нет ответа сервера. Выбор не изменён."
                    else -> "Выберите общий принтер для следующих этикеток"
                }
                catalog?.profiles.orEmpty().forEach { addProfile(it, epoch) }
            }
        }
    }

    private fun addProfile(profile: SharedPrinterProfile, epoch: Int) {
        // Read once when the row is built, so the "selected" label reflects the stored choice at
        // that moment.
        val selected = prefs.read(owner) == profile.printerId
        rows.addView(Button(this).apply {
            text = (if (selected) "Выбран: " else "") + profile.description
            isAllCaps = false
            // Converts 64 dp to pixels, for example 64 × 2.0 density = 128 px.
            minHeight = (64 * resources.displayMetrics.density).toInt()
            isEnabled = profile.compatible
            setOnClickListener {
                // Ignore clicks on rows from an older load, after an owner
                // change, or on incompatible profiles.
                if (!current() || epoch != generation || !profile.compatible) return@setOnClickListener
                if (!prefs.select(owner, profile.printerId)) {
                    // The selection was not saved; stay open and show a warning.
                    status.text = "Не удалось подтвердить сохранение выбора; проверьте вход и повторите выбор"
                    return@setOnClickListener
                }
                setResult(Activity.RESULT_OK)
                finish()
            }
        }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
    }

    override fun onResume() {
        super.onResume()
        // The owner changed while this chooser was in the background.
        if (::owner.isInitialized && !current()) finish()
    }

    /**
     * The intent carries no extras; the owner is read from preferences instead.
     */
    companion object { @JvmStatic fun intent(context: Context): Intent = Intent(context, SharedPrinterChooserActivity::class.java) }
}
