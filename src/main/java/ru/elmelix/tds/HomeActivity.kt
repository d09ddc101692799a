/*
 * Home screen of the terminal. onCreate connects each scenario button to its activity, checks in a
 * background thread whether the cabinet enables shipout, sets up update and logout, installs
 * shortcuts and inserts a printer-chooser button. onResume re-reads state that can change while
 * the screen is hidden: the resume-work button, the installed version, the update label and the
 * shortcuts. The lateinit fields are created in onCreate and read in onResume, so they rely on
 * onCreate running first.
 */
package ru.elmelix.tds

import android.content.Intent
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.style.RelativeSizeSpan
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import kotlin.concurrent.thread

import ru.elmelix.tds.core.ShipoutClient
import ru.elmelix.tds.core.TenantAddress

/** Главный экран ТСД: роутинг по сценариям + карточка обновления. */
class HomeActivity : TdsActivity() {

    private lateinit var session: Session
    private lateinit var store: UpdateStore
    private lateinit var engine: UpdateEngine
    private lateinit var homeShortcuts: HomeShortcutController

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_home)
        session = Session(this)
        store = UpdateStore(this)
        engine = UpdateEngine(this)

        // The cabinet label is empty when the session has no base address.
        findViewById<TextView>(R.id.cabinet).text = session.baseUrl.orEmpty()
        findViewById<Button>(R.id.arrival).setOnClickListener { startActivity(Intent(this, ArrivalActivity::class.java)) }
        findViewById<Button>(R.id.receiving).setOnClickListener { startActivity(Intent(this, ReceivingActivity::class.java)) }
        findViewById<Button>(R.id.putaway).setOnClickListener { startActivity(Intent(this, PutawayActivity::class.java)) }
        findViewById<Button>(R.id.move).setOnClickListener { startActivity(Intent(this, MoveActivity::class.java)) }
        findViewById<Button>(R.id.inventory).setOnClickListener { startActivity(Intent(this, InventoryActivity::class.java)) }
        findViewById<Button>(R.id.receivingV2).setOnClickListener { startActivity(Intent(this, ReceivingV2Activity::class.java)) }
        findViewById<Button>(R.id.placementItems).setOnClickListener { startActivity(Intent(this, PlacementItemsActivity::class.java)) }
        findViewById<Button>(R.id.dealLayout).setOnClickListener { startActivity(Intent(this, DealLayoutActivity::class.java)) }
        findViewById<Button>(R.id.packing).setOnClickListener { startActivity(Intent(this, PackingActivity::class.java)) }
        findViewById<Button>(R.id.warehouseLookup).setOnClickListener { startActivity(Intent(this, WarehouseLookupActivity::class.java)) }
        findViewById<Button>(R.id.health).setOnClickListener { startActivity(Intent(this, HealthActivity::class.java)) }
        findViewById<Button>(R.id.kizDuplicate).setOnClickListener { startActivity(Intent(this, KizDuplicateActivity::class.java)) }
        findViewById<Button>(R.id.picking).setOnClickListener { startActivity(Intent(this, PickingActivity::class.java)) }
        findViewById<Button>(R.id.pickingSettings).setOnClickListener { startActivity(Intent(this, PickingSettingsActivity::class.java)) }
        findViewById<Button>(R.id.fboShipping).setOnClickListener { startActivity(Intent(this, FboShippingActivity::class.java)) }
        findViewById<Button>(R.id.noDealShipment).setOnClickListener { startActivity(Intent(this, NoDealShipmentActivity::class.java)) }

        // Пункт отгрузки становится видимым, только если кабинет его включил. Проверку
        // запускаем один раз при создании, не на каждый onResume.
        val shipout = findViewById<Button>(R.id.shipout)
        shipout.setOnClickListener { startActivity(Intent(this, ShipoutActivity::class.java)) }
        val tenant = session.baseUrl?.let { TenantAddress.parse(it) }
        val token = session.accessToken
        // The probe runs only when both a cabinet address and an access token exist; otherwise the
        // shipout button keeps the visibility from the layout.
        if (tenant != null && token != null) {
            val probe = ShipoutClient(
                HttpUrlClient(), AndroidJson(),
            )
            thread {
                // Any failure counts as disabled, so a network error leaves the button hidden.
                val enabled = runCatching { probe.enabled(tenant, token) }.getOrDefault(false)
                runOnUiThread {
                    // The thread can finish after the activity is destroyed, hence the check. This
                    // code only ever reveals the button and never hides it.
                    if (enabled && !isDestroyed) shipout.visibility = View.VISIBLE
                }
            }
        }
        findViewById<Button>(R.id.testScan).setOnClickListener { startActivity(Intent(this, TestScanActivity::class.java)) }
        findViewById<Button>(R.id.update).setOnClickListener {
            // The extra records whether an update was ready at the moment of the tap.
            startActivity(Intent(this, UpdateActivity::class.java).putExtra("install", store.hasReady))
        }
        findViewById<Button>(R.id.logout).setOnClickListener {
            // finish removes the home screen from the back stack, so Back from login does not
            // return to it after logout.
            session.clear(); startActivity(Intent(this, LoginActivity::class.java)); finish()
        }

        // Installed once here. onResume only calls refresh.
        homeShortcuts = HomeShortcutController(this).also { it.install() }

        // Кнопка выбора принтера — вставляется перед кнопкой обновления.
        val update = findViewById<Button>(R.id.update)
        (update.parent as? ViewGroup)?.let { parent ->
            val printer = Button(this)
            printer.text = "Принтер для упаковки и ЧЗ"
            printer.isAllCaps = false
            // Converts 56 dp to pixels, for example 112 px at density 2.0.
            printer.minHeight = (56 * printer.resources.displayMetrics.density).toInt()
            printer.setOnClickListener {
                startActivity(SharedPrinterChooserActivity.intent(this))
            }
            // Adding at the update button's current index pushes that button down by one, so the
            // printer button sits just before it. If the parent is not a ViewGroup, no printer
            // button is added.
            parent.addView(
                printer,
                parent.indexOfChild(update),
                ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT),
            )
        }
    }

    override fun onResume() {
        super.onResume()
        // A non-null result is a pair of a label and an intent to reopen. Null hides the button.
        val resume = RecentWork.intent(this, session.baseUrl)
        findViewById<Button>(R.id.resumeWork).apply {
            visibility = if (resume == null) View.GONE else View.VISIBLE
            if (resume != null) {
                text = "Продолжить · ${resume.first}"
                setOnClickListener { startActivity(resume.second) }
            }
        }
        val applied = engine.installed()
        findViewById<TextView>(R.id.version).text = getString(R.string.home_version, applied.versionName)
        // This runs before hasReady is read below, so a ready marker for the version that is
        // already installed does not show up in the label.
        store.forgetApplied(applied) // зависший «готово к установке» для уже применённой версии — чистим
        // Подпись — двумя уровнями: основное действие крупно, уточнение мельче.
        val update = findViewById<Button>(R.id.update)
        val primary = if (store.hasReady) getString(R.string.home_update_ready, store.readyVersion)
            else getString(R.string.home_update)
        val secondary = getString(R.string.home_update_description)
        val spannable = SpannableString("$primary\n$secondary")
        // The span starts at primary.length + 1 to skip the newline. Example: if primary is
        // "Update" (6 chars), the span covers index 7 to the end, so only the secondary line is
        // drawn at 75% size.
        spannable.setSpan(
            RelativeSizeSpan(0.75f), primary.length + 1, spannable.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE,
        )
        update.text = spannable
        homeShortcuts.refresh()
    }
}
