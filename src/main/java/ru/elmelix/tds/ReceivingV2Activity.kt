package ru.elmelix.tds

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.view.WindowManager
import android.widget.EditText
import android.widget.TextView
import java.util.LinkedHashSet
import ru.elmelix.tds.core.MarkingExportResult
import ru.elmelix.tds.core.MarkingSummary
import ru.elmelix.tds.core.ReceivingAwake
import ru.elmelix.tds.core.ReceivingContainer
import ru.elmelix.tds.core.ReceivingMarkingBoard
import ru.elmelix.tds.core.ReceivingMarkingClient
import ru.elmelix.tds.core.ReceivingScanIntentFlow
import ru.elmelix.tds.core.ReceivingScanSummary
import ru.elmelix.tds.core.ReceivingSuggestion
import ru.elmelix.tds.core.ReceivingV2Board
import ru.elmelix.tds.core.ReceivingV2Client
import ru.elmelix.tds.core.ReceivingWorkspace
import ru.elmelix.tds.core.ScanBurstDetector
import ru.elmelix.tds.core.TenantAddress

class ReceivingV2Activity : TdsActivity() {

    private lateinit var session: Session
    private val client by lazy { ReceivingV2Client() }
    /**
     * Zero means no deal; only a positive id counts as an open deal in the awake check.
     */
    private var dealId = 0
    private var marking: MarkingSummary? = null
    private var markingMode = ReceivingMarkingBoard.Mode.OFF
    private var markingExcluded = LinkedHashSet<Int>()
    private var markingOnline = false
    private var markingOpen = false
    private var markingProductId = 0
    private var markingProductName = ""
    private var markingCodeKey = ""
    private var markingRawCode = ""
    private var markingRawPending = false
    private var pane = ReceivingV2Board.Pane.DEALS
    private var workspace: ReceivingWorkspace? = null
    private var containers: List<ReceivingContainer> = emptyList()
    private var lock: ReceivingScanSummary? = null
    private var reconRows: List<ReceivingV2Board.ReconRow> = emptyList()
    private var reconFilter = ReceivingV2Board.ReconFilter.ALL
    private var volume = ReceivingV2Board.Volume.PALLET
    private var qtyMode = ReceivingV2Board.QtyMode.ONE
    private var scanStep = 1
    private var currentBarcode = ""
    private var stockTarget = "warehouse"
    private var bufferPallets: List<ReceivingContainer> = emptyList()
    private var placeBarcode = ""
    private var suggestions: List<ReceivingSuggestion> = emptyList()
    private var buffer: EditText? = null
    private var result: TextView? = null
    private var screenResumed = false
    private var arbitraryScanStep = false
    private var instructionHidden = false
    private var detector: ScanBurstDetector? = null
    private var inFlight = false
    private var pendingScanDialog: AlertDialog? = null

    private val scanIntentStore by lazy { PrefsReceivingScanIntentStore(this) }
    private val scanIntentFlow by lazy { ReceivingScanIntentFlow(scanIntentStore, client) }
    private val markingClient by lazy { ReceivingMarkingClient() }

    /**
     * Parsed again on every read. Null when the session has no base URL.
     */
    private val tenant: TenantAddress?
        get() = session.baseUrl?.let { TenantAddress.parse(it) }

    companion object {
        const val EXTRA_DEAL_ID = "dealId"
        /**
         * These two request codes must stay distinct so their activity results can be told apart.
         */
        private const val REQUEST_MARKING_FILE = 4101
        private const val REQUEST_MARKING_EXPORT = 4102
        fun intent(activity: Activity, dealId: Int): Intent =
            Intent(activity, ReceivingV2Activity::class.java).putExtra(EXTRA_DEAL_ID, dealId)
    }

    private var pendingExport: MarkingExportResult? = null

    override fun onResume() {
        super.onResume()
        // Set after super.onResume() so the awake check sees the screen as resumed.
        screenResumed = true
        updateScreenAwake()
    }

    override fun onPause() {
        // Cleared before the awake check and before super.onPause(), so the keep-screen-on flag is
        // dropped as soon as this screen leaves the foreground.
        screenResumed = false
        updateScreenAwake()
        super.onPause()
    }

    // Keeps the screen on while receiving is actively in progress.
    private fun updateScreenAwake() {
        // A null workspace counts as both not open and finished, so the screen may sleep until a
        // deal is loaded. Each call either adds or clears the flag, so it always follows the
        // latest state.
        if (ReceivingAwake.receivingV2(
                screenResumed = screenResumed,
                pane = pane,
                dealOpen = dealId > 0 && workspace != null,
                dealFinished = workspace == null || workspace!!.done || workspace!!.cancelled,
                lockHeld = lock != null,
                markingScanning = markingScanning()
            )
        ) window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        else window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

}
