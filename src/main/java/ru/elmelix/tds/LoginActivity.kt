/*
 * Runs the login screen, where the user either asks for and checks an emailed code or scans a QR
 * token. Email login goes to a typed tenant address, or, when the checkbox is ticked, by email
 * alone with the server naming the cabinet. Each network call runs on a worker thread and posts
 * its result back to the UI thread. On success a cabinet address and access token go into Session,
 * and HomeActivity replaces this screen. QR codes arrive as scanner broadcasts or as wedge key
 * events collected in HiddenScanInput; both reach onQrScanned, which scanMode gates.
 */
package ru.elmelix.tds

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import kotlin.concurrent.thread
import ru.elmelix.tds.core.HiddenScanInput
import ru.elmelix.tds.core.LoginResult
import ru.elmelix.tds.core.ScanBurstDetector
import ru.elmelix.tds.core.ScannerIntents
import ru.elmelix.tds.core.ElmelixAuthClient
import ru.elmelix.tds.core.TenantAddress
import ru.elmelix.tds.core.tenantAddressFromRouter

class LoginActivity : TdsActivity() {
    /**
     * The default lazy mode synchronizes creation, so the first access from concurrent worker
     * threads still yields one client.
     */
    private val auth by lazy { ElmelixAuthClient(HttpUrlClient(), AndroidJson()) }
    /**
     * Stays uninitialized when onCreate forwards to the preview and returns early, which is why
     * onResume checks isInitialized.
     */
    private lateinit var session: Session
    /**
     * Set by startScan and cleared by the first onQrScanned; while false, broadcasts and typed
     * characters are not treated as a scan.
     */
    private var scanMode = false

    private lateinit var detector: ScanBurstDetector
    private lateinit var hidden: HiddenScanInput
    /**
     * Guards against double registration, since both onResume and startScan register, and against
     * unregistering a receiver that is not registered.
     */
    private var receiverRegistered = false

    private val scanReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Broadcasts with no extras, or with no code that ScannerIntents recognizes, are
            // ignored.
            val extras = intent.extras ?: return
            val map = extras.keySet().associateWith { extras.get(it) }
            val code = ScannerIntents.codeFrom(map) ?: return
            runOnUiThread { onQrScanned(code) }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Preview builds show the design preview instead of the login screen unless sign-in is requested.
        if (packageName.endsWith(".codex") && !intent.getBooleanExtra("signIn", false) &&
            !Session(this).isLoggedIn
        ) {
            startActivity(android.content.Intent().setClassName(this, "ru.elmelix.tds.DesignPreviewActivity"))
            finish()
            return
        }
        setContentView(R.layout.activity_login)
        session = Session(this)

        val tenant = findViewById<EditText>(R.id.tenant)
        val email = findViewById<EditText>(R.id.email)
        val code = findViewById<EditText>(R.id.code)
        val status = findViewById<TextView>(R.id.status)

        // The expiry notice shows until a later action overwrites the status line.
        if (intent.getBooleanExtra(EXTRA_EXPIRED, false)) {
            status.text = getString(R.string.session_expired)
        }

        val request = findViewById<Button>(R.id.requestCode)
        val verify = findViewById<Button>(R.id.verify)
        val emailOnly = findViewById<CheckBox>(R.id.emailOnly)
        val tenantExample = findViewById<TextView>(R.id.tenantExample)

        // A checked box means router mode: the tenant field is hidden and an example is shown
        // instead.
        fun applyLoginMode() {
            val routerMode = emailOnly.isChecked
            tenant.visibility = if (routerMode) View.GONE else View.VISIBLE
            tenantExample.visibility = if (routerMode) View.VISIBLE else View.GONE
        }
        emailOnly.setOnCheckedChangeListener { _, _ -> applyLoginMode() }
        // Run once so the first visibility matches the checkbox state.
        applyLoginMode()

        detector = ScanBurstDetector(HandlerScheduler()) { scannedCode ->
            runOnUiThread { onQrScanned(scannedCode) }
        }
        hidden = HiddenScanInput(detector)

        findViewById<Button>(R.id.scanQr).setOnClickListener { startScan() }

        // Prefills the saved base URL, or an empty field if none is stored.
        tenant.setText(session.baseUrl.orEmpty())

        request.setOnClickListener {
            val mail = email.text.toString().trim()
            if (mail.isEmpty()) {
                status.text = getString(R.string.error_email_required)
                return@setOnClickListener
            }
            val routerMode = emailOnly.isChecked
            // In router mode the address stays null. Otherwise a bad tenant puts its message in
            // status, and the elvis leaves the listener before any request.
            val address = if (routerMode) null else parseTenant(tenant, status) ?: return@setOnClickListener
            status.text = getString(R.string.sending_code)
            thread {
                val result = if (routerMode) auth.requestEmailCodeByEmail(mail)
                else auth.requestEmailCode(address!!, mail)
                runOnUiThread {
                    status.text = when (result) {
                        is LoginResult.Success -> getString(R.string.code_sent)
                        is LoginResult.Failure -> result.message
                    }
                }
            }
        }

        verify.setOnClickListener {
            val mail = email.text.toString().trim()
            val loginCode = code.text.toString().trim()
            if (mail.isEmpty() || loginCode.isEmpty()) {
                status.text = getString(R.string.error_email_and_code)
                return@setOnClickListener
            }
            val routerMode = emailOnly.isChecked
            val address = if (routerMode) null else parseTenant(tenant, status) ?: return@setOnClickListener
            status.text = getString(R.string.checking_code)
            thread {
                val result = if (routerMode) auth.verifyEmailCodeByEmail(mail, loginCode)
                else auth.verifyEmailCode(address!!, mail, loginCode)
                when (result) {
                    is LoginResult.Success -> {
                        // In router mode the cabinet comes from the slug and base URL in the
                        // reply; a null result shows an error and ends the thread without saving.
                        val cabinet = if (routerMode) {
                            tenantAddressFromRouter(result.tenantSlug, result.tenantBaseUrl)
                        } else {
                            address
                        } ?: run {
                            runOnUiThread { status.text = getString(R.string.error_cabinet_unknown) }
                            return@thread
                        }
                        // Saved on the worker thread before navigation is posted, so HomeActivity
                        // starts with the new session.
                        session.save(cabinet, result.accessToken)
                        runOnUiThread {
                            startActivity(Intent(this, HomeActivity::class.java))
                            finish()
                        }
                    }
                    is LoginResult.Failure -> runOnUiThread { status.text = result.message }
                }
            }
        }
    }

    /**
     * Moving focus off every EditText matters because dispatchKeyEvent hands keys to a focused
     * text field instead of the scan buffer.
     */
    private fun startScan() {
        scanMode = true
        hidden.clear()
        currentFocus?.clearFocus()
        findViewById<View>(R.id.loginRoot).requestFocus()
        registerScanReceiver()
        findViewById<TextView>(R.id.status).text = getString(R.string.qr_scan_hint)
    }

    private fun registerScanReceiver() {
        if (receiverRegistered) return
        val filter = IntentFilter().apply {
            ScannerIntents.ACTIONS.forEach { addAction(it) }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(scanReceiver, filter, RECEIVER_EXPORTED)
        } else {
            @Suppress("UnspecifiedRegisterReceiverFlag")
            registerReceiver(scanReceiver, filter)
        }
        receiverRegistered = true
    }

    /**
     * Any exception from unregisterReceiver is swallowed, and the flag is reset either way.
     */
    private fun unregisterScanReceiver() {
        if (!receiverRegistered) return
        runCatching { unregisterReceiver(scanReceiver) }
        receiverRegistered = false
    }

    private fun onQrScanned(scanned: String) {
        // Only the first code after startScan is verified; a duplicate from the other input path
        // is dropped, and after a failure the user must press scan again.
        if (!scanMode) return
        scanMode = false
        hidden.clear()
        val status = findViewById<TextView>(R.id.status)
        status.text = getString(R.string.qr_checking)
        thread {
            when (val result = auth.verifyQrToken(scanned)) {
                is LoginResult.Success -> {
                    val cabinet = tenantAddressFromRouter(result.tenantSlug, result.tenantBaseUrl)
                        ?: run {
                            runOnUiThread { status.text = getString(R.string.error_cabinet_unknown) }
                            return@thread
                        }
                    session.save(cabinet, result.accessToken)
                    runOnUiThread {
                        startActivity(Intent(this, HomeActivity::class.java))
                        finish()
                    }
                }
                is LoginResult.Failure -> runOnUiThread { status.text = result.message }
            }
        }
    }

    // In scan mode, keyboard-wedge scanners type the code as key events terminated by Enter.
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Events pass through unchanged when not scanning or when a text field has focus.
        if (!scanMode || currentFocus is EditText) return super.dispatchKeyEvent(event)
        when (event.keyCode) {
            KeyEvent.KEYCODE_ENTER -> {
                // Only a key-down Enter with buffered characters completes a scan and is consumed.
                // An Enter on an empty buffer, or its key-up, goes on normally.
                if (event.action == KeyEvent.ACTION_DOWN && !hidden.isEmpty) {
                    hidden.finish()?.let { onQrScanned(it) }
                    return true
                }
                return super.dispatchKeyEvent(event)
            }
            else -> {
                val unicode = event.unicodeChar
                // Values below 0x20 include control keys and 0 for keys with no character, such as
                // Shift. For a printable key like "A", both down and up are consumed but only the
                // down appends.
                if (unicode >= 0x20) {
                    if (event.action == KeyEvent.ACTION_DOWN) {
                        hidden.append(unicode.toChar())
                    }
                    return true
                }
            }
        }
        return super.dispatchKeyEvent(event)
    }

    /**
     * Only IllegalArgumentException is caught, and its message becomes the status text; any other
     * exception propagates to the caller.
     */
    private fun parseTenant(field: EditText, status: TextView): TenantAddress? =
        try {
            TenantAddress.parse(field.text.toString())
        } catch (e: IllegalArgumentException) {
            status.text = e.message
            null
        }

    override fun onResume() {
        super.onResume()
        // Registered on every resume, but broadcasts are ignored until startScan sets scanMode.
        registerScanReceiver()
        // An existing login, for example after returning to this screen, skips straight to
        // HomeActivity.
        if (::session.isInitialized && session.isLoggedIn) {
            startActivity(Intent(this, HomeActivity::class.java))
            finish()
        }
    }

    override fun onPause() {
        // Unregistered before the superclass call, pairing with the registration in onResume.
        unregisterScanReceiver()
        super.onPause()
    }

    override fun onDestroy() {
        super.onDestroy()
        // The detector exists only if onCreate got past the preview redirect.
        if (::detector.isInitialized) {
            detector.destroy()
        }
    }

    companion object {
        const val EXTRA_EXPIRED = "expired"
        const val EXTRA_EXPIRED_STATUS = "expiredStatus"
    }
}
