/*
 * Runs a scanner station screen for one sheet, using a hidden text field that receives keystrokes
 * from a hardware scanner. Each text change goes to a ScanBurstDetector, whose callback runs
 * submit on the UI thread; an Enter key instead calls onKeyDown, which reads the buffer and also
 * calls submit. submit sends a single scan on a background thread, then report shows the result
 * and loadState fetches fresh server state. The sending flag and the retry id/value pair are
 * shared state, read and written only on the UI thread.
 */
package ru.elmelix.tds

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.WindowManager
import android.widget.EditText
import android.widget.TextView

import java.util.UUID

import kotlin.concurrent.thread

import ru.elmelix.tds.core.FbsScannerClient
import ru.elmelix.tds.core.ScanBurstDetector
import ru.elmelix.tds.core.ScannerScanResult
import ru.elmelix.tds.core.TenantAddress
import ru.elmelix.tds.core.statusText
import ru.elmelix.tds.core.summary

/**
 * Scanner station screen for one sheet.
 *
 * The hardware scanner types the decoded code into the hidden [buffer]; the
 * burst detector or an Enter key submits it, and each scan is sent to the
 * server in the background. Nothing is submitted until the station has a sheet.
 */
class FbsScannerActivity : TdsActivity() {

    private lateinit var session: Session
    private lateinit var buffer: EditText
    private lateinit var promptView: TextView
    private lateinit var statusView: TextView
    private lateinit var detailView: TextView

    /**
     * Zero or less means no sheet: onCreate then disables the buffer and skips loadState, and
     * submit refuses every code.
     */
    private var sheetId: Int = 0
    private var orderId: Int = 0
    /**
     * Set while a scan request is in flight; codes that arrive meanwhile are dropped, not queued.
     */
    private var sending = false

    /**
     * Random for each activity instance and sent with every state and scan request.
     */
    private val sessionId: String = UUID.randomUUID().toString()
    private val client: FbsScannerClient by lazy { FbsScannerClient(HttpUrlClient(), AndroidJson()) }
    private lateinit var detector: ScanBurstDetector

    /**
     * Remembers the scan id of a value whose last send hit a network error, so an identical resend
     * reuses it.
     */
    private var retryScanId: String? = null
    private var retryValue: String = ""

    /**
     * Null when the session has no base URL, which loadState and submit treat as not logged in.
     */
    private val tenant: TenantAddress?
        get() = session.baseUrl?.let(TenantAddress::parse)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_fbs_scanner)
        session = Session(this)
        buffer = findViewById(R.id.buffer)
        promptView = findViewById(R.id.fs_prompt)
        statusView = findViewById(R.id.fs_status)
        detailView = findViewById(R.id.result)

        // getIntExtra defaults to 0, so a missing extra reads as "no sheet" or "no order".
        sheetId = intent.getIntExtra(EXTRA_SHEET_ID, 0)
        orderId = intent.getIntExtra(EXTRA_ORDER_ID, 0)

        findViewById<TextView>(R.id.fs_title).text = getString(R.string.scanner_station_title)
        findViewById<TextView>(R.id.fs_hint).text = getString(R.string.scanner_station_hint)
        findViewById<TextView>(R.id.fs_print_note).text = getString(R.string.scanner_station_print_note)
        // The order part is an empty string when orderId is 0 or less, leaving only the sheet
        // number in the label.
        findViewById<TextView>(R.id.fs_sheet).text = if (sheetId > 0) {
            getString(R.string.scanner_station_sheet, sheetId, if (orderId > 0) getString(R.string.scanner_station_order, orderId) else "")
        } else getString(R.string.scanner_station_no_sheet)

        // The soft keyboard is kept hidden and taps do nothing, because input is expected from the
        // scanner.
        buffer.showSoftInputOnFocus = false
        buffer.setOnClickListener { }
        // Enter in the buffer goes to this screen's onKeyDown (the layout has no accept button to press).
        buffer.setOnEditorActionListener { _, _, event -> event?.action == KeyEvent.ACTION_UP || onKeyDown(KeyEvent.KEYCODE_ENTER, event) }

        // runOnUiThread ensures submit touches views and the shared state on the UI thread,
        // whichever thread the detector calls back on.
        detector = ScanBurstDetector(HandlerScheduler()) { code ->
            runOnUiThread { submit(code) }
        }

        buffer.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // Passes the whole buffer content each time; clearing the buffer in submit also
                // arrives here as "".
                detector.onInput((s ?: "").toString())
            }
        })

        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        if (sheetId <= 0) {
            statusView.setTextColor(getColor(R.color.tds_danger))
            statusView.text = getString(R.string.scanner_station_no_sheet)
            buffer.isEnabled = false
            return
        }
        loadState()
    }

    /**
     * Needs both a tenant address and an access token; without them it only shows "not logged in"
     * and sends nothing.
     */
    private fun loadState() {
        val address = tenant
        val token = session.accessToken
        if (address == null || token == null) {
            statusView.setTextColor(getColor(R.color.tds_danger))
            statusView.text = getString(R.string.scanner_station_not_logged_in)
            return
        }
        thread {
            val result = client.state(address, token, sessionId, sheetId)
            runOnUiThread {
                if (result.ok) {
                    promptView.text = result.prompt.ifEmpty { getString(R.string.scanner_station_connecting) }
                    // "Ready" is written only when the status is blank, so a result already shown
                    // by report is not overwritten.
                    if (statusView.text.isNullOrEmpty()) {
                        statusView.setTextColor(getColor(R.color.tds_muted))
                        statusView.text = getString(R.string.scanner_station_ready)
                    }
                } else {
                    promptView.text = getString(R.string.scanner_station_unavailable)
                    statusView.setTextColor(getColor(R.color.tds_danger))
                    statusView.text = result.message
                    detailView.text = result.code
                }
                // Returns focus after every refresh, success or failure.
                ScanFeedback.focus(this)
            }
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_ENTER) {
            // The key is consumed even when the buffer is empty, so Enter never reaches the
            // default handling.
            val value = buffer.scannedCode()
            if (value.isNotEmpty()) submit(value)
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    private fun submit(raw: String) {
        if (sending || sheetId <= 0) return
        val address = tenant
        val token = session.accessToken
        if (address == null || token == null) {
            report(
                ScannerScanResult(
                    ok = false,
                    message = getString(R.string.scanner_station_not_logged_in),
                )
            )
            return
        }
        // Surrounding whitespace is removed; a code of only whitespace is ignored.
        val value = raw.trim()
        if (value.isEmpty()) return
        // Resending the same value after a network error reuses its scan id
        val scanId = if (retryScanId != null && retryValue == value) retryScanId!!
        else FbsScannerClient.newScanId()
        // The buffer is cleared before the request starts, so the next scan begins from an empty
        // field.
        sending = true
        buffer.setText("")
        thread {
            val result = client.scan(address, token, sessionId, sheetId, scanId, value)
            runOnUiThread {
                sending = false
                // Only a network error keeps the id: e.g. "A1" fails offline with id X, and
                // scanning "A1" again resends X, while scanning "B2" or any server-side rejection
                // gets a fresh id.
                if (result.ok) {
                    retryScanId = null
                    retryValue = ""
                } else if (result.networkError) {
                    retryScanId = scanId
                    retryValue = value
                } else {
                    retryScanId = null
                    retryValue = ""
                }
                report(result)
                // Refreshes the prompt from the server after every scan, whatever the result.
                loadState()
            }
        }
    }

    /**
     * On success the detail line shows the result summary; on failure it shows the error code, and
     * the prompt changes only when the result carries one.
     */
    private fun report(result: ScannerScanResult) {
        ScanSound.play(result.ok)
        ScanFeedback.show(this, statusView, if (result.ok) result.statusText() else result.message, result.ok, false)
        if (result.prompt.isNotEmpty()) promptView.text = result.prompt
        detailView.text = if (result.ok) result.summary() else result.code
        ScanFeedback.focus(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Guarded because onDestroy can run even if onCreate never reached the detector's
        // creation.
        if (::detector.isInitialized) detector.destroy()
        ScanSound.release()
    }

    companion object {
        const val EXTRA_SHEET_ID = "sheetId"
        const val EXTRA_ORDER_ID = "orderId"

        fun intentFor(context: Context, sheetId: Int, orderId: Int): Intent =
            Intent(context, FbsScannerActivity::class.java)
                .putExtra(EXTRA_SHEET_ID, sheetId)
                .putExtra(EXTRA_ORDER_ID, orderId)
    }
}
