/*
 * Shows the update screen: it wires the views, shows the last stored verdict, and jumps straight
 * into installing when started with the install extra. A check runs engine.run on a worker thread,
 * posts its progress messages to the status view, then renders the resulting UpdateState back on
 * the UI thread. The busy flag blocks overlapping checks and disables the buttons meanwhile.
 * Installing re-verifies the stored ready file by its SHA-256 hash, tries a silent managed
 * install, then the system installer, and falls back to a fresh check that chains into installing
 * when nothing verified exists.
 */
package ru.elmelix.tds

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import java.io.File
import kotlin.concurrent.thread
import ru.elmelix.tds.core.UpdateInstallDecision
import ru.elmelix.tds.core.UpdateRules
import ru.elmelix.tds.core.UpdateSchedule
import ru.elmelix.tds.core.UpdateState

/**
 * The update screen: checks for a new version, downloads it and hands it to the installer.
 */
class UpdateActivity : TdsActivity() {

    /**
     * Lazy, so both are built on first use, once the activity is a usable context.
     */
    private val engine by lazy { UpdateEngine(this) }
    private val store by lazy { UpdateStore(this) }

    private lateinit var status: TextView
    private lateinit var installedLine: TextView
    private lateinit var availableLine: TextView
    private lateinit var autoLine: TextView
    private lateinit var checkButton: Button
    private lateinit var installButton: Button
    private lateinit var allowButton: Button

    /**
     * Set only by render; onResume redraws it and launchInstaller takes its manifest, while null
     * means this instance has not rendered a state yet.
     */
    private var lastState: UpdateState? = null
    /**
     * Set and cleared only on the UI thread, so button handlers and onResume read it without
     * races.
     */
    private var busy = false
    /**
     * Remembered per check so the completion callback knows whether to chain into the installer.
     */
    private var installAfterCheck = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_update)

        status = findViewById(R.id.status)
        installedLine = findViewById(R.id.installedLine)
        availableLine = findViewById(R.id.availableLine)
        autoLine = findViewById(R.id.autoLine)
        checkButton = findViewById(R.id.check)
        installButton = findViewById(R.id.install)
        allowButton = findViewById(R.id.allowInstall)

        installedLine.text = getString(R.string.update_installed, engine.installed().versionName)

        checkButton.setOnClickListener { startCheck() }
        installButton.setOnClickListener { install() }
        allowButton.setOnClickListener {
            startActivity(UpdateInstaller.unknownSourcesSettings(this))
        }

        askNotificationsIfNeeded()
        showStored()

        // Opened with the install extra: go straight to installing.
        if (intent.getBooleanExtra(EXTRA_INSTALL, false)) install()
    }

    override fun onResume() {
        super.onResume()
        refreshAutoLine()
        val state = lastState
        // While a check runs the screen already shows its progress, so nothing is redrawn.
        // Otherwise the last rendered state wins over the stored summary, and either path re-runs
        // renderButtons, which picks up an install permission granted in settings.
        if (state != null && !busy) render(state) else if (!busy) showStored()
    }

    private fun refreshAutoLine() {
        val on = UpdateScheduler.isArmed(this)
        autoLine.text = UpdateSchedule.nextRunLabel(on, System.currentTimeMillis())
    }

    private fun startCheck(installAfter: Boolean = false) {
        // A second tap while busy does nothing, so at most one check thread runs at a time.
        if (busy) return
        busy = true
        installAfterCheck = installAfter
        renderButtons()
        status.text = getString(R.string.update_checking)

        thread(name = "tds-update-screen") {
            var state: UpdateState? = null
            try {
                // Progress arrives on the worker thread and is posted to the UI thread; alive()
                // keeps it from touching views of a finishing activity.
                state = engine.run(true) { message ->
                    runOnUiThread { if (alive()) status.text = message }
                }
            } catch (_: Exception) {
                // Never let the update screen throw.
            }

            val result = state
            runOnUiThread {
                // Cleared before the alive check so the flag is consistent even if the activity is
                // going away.
                busy = false
                if (!alive()) return@runOnUiThread
                // A null result means the engine threw. It is shown as a failure with no known
                // version, and the install button is hidden.
                if (result == null) {
                    renderButtons()
                    show(
                        getString(R.string.update_failed_title),
                        getString(R.string.update_failed_hint), "", false, false,
                    )
                } else {
                    render(result)
                    // Read on the UI thread after rendering, so the installer sees the state just
                    // shown; a check that did not end ready to install leaves its verdict shown.
                    if (installAfterCheck && result.readyToInstall) launchInstaller(result)
                }
            }
        }
    }

    private fun install() {
        if (busy) return
        // A verified file lets us open the installer without checking again.
        if (verifiedReadyFile() != null) {
            val state = lastState
            // Opened with the install extra, this instance has no rendered state yet, so a check
            // produces one and then chains into the installer.
            if (state != null) launchInstaller(state) else startCheck(installAfter = true)
            return
        }
        // Nothing verified yet: refresh first, then the check chains into the installer.
        startCheck(installAfter = true)
    }

    /** The stored ready file, only if its hash still matches. */
    private fun verifiedReadyFile(): File? {
        // Any failed gate returns null (no stored ready file, path not a regular file, hash
        // mismatch), so callers check again instead of installing a stale or altered file.
        if (!store.hasReady) return null
        val file = File(store.readyPath)
        if (!file.isFile) return null
        return if (UpdateRules.sha256(file) == store.readySha256) file else null
    }

    private fun launchInstaller(state: UpdateState) {
        if (!alive()) return
        // Verified again here because this is also reached from the check callback, not only from
        // install().
        val file = verifiedReadyFile()
        if (file == null) {
            startCheck(installAfter = true)
            return
        }

        // Managed installs go through without a confirmation dialog; if that fails,
        // fall through to the regular installer.
        val managed = UpdateInstallDecision.silent(
            UpdateInstaller.isDeviceOwner(this),
            UpdateInstaller.systemAllowsSilentInstall(),
        )
        if (managed) {
            UpdateNotifier.clear(this)
            // A false return falls through to the normal installer path below.
            if (UpdateInstaller.installSilently(this, file)) {
                status.text = getString(R.string.update_installing_managed)
                return
            }
        }

        // Without the unknown-sources permission, a not-allowed verdict is rendered, and
        // renderButtons then shows the allow button.
        if (!UpdateInstaller.canInstall(this)) {
            render(UpdateRules.installNotAllowed(engine.installed(), state.manifest))
            return
        }

        val intent = UpdateInstaller.intent(this, file)
        // No installer resolved: the version stays shown, and canDownload=true keeps the install
        // button visible for a retry.
        if (intent == null) {
            show(
                getString(R.string.update_no_installer_title),
                getString(R.string.update_no_installer_hint),
                state.manifest?.version ?: "", false, true,
            )
            return
        }
        UpdateNotifier.clear(this)
        status.text = getString(R.string.update_opening_installer)
        startActivity(intent)
    }

    private fun render(state: UpdateState) {
        lastState = state
        show(state.headline, state.detail, state.manifest?.version ?: "", state.readyToInstall, state.updateAvailable)
    }

    private fun showStored() {
        val headline = store.lastHeadline.ifBlank { getString(R.string.update_press_check) }
        show(headline, store.lastDetail, if (store.hasReady) store.readyVersion else "", store.hasReady, false)
    }

    private fun show(headline: String, detail: String, availableVersion: String, ready: Boolean, canDownload: Boolean) {
        // Blank parts are dropped: a headline with an empty detail shows just the headline, with
        // no trailing blank lines.
        status.text = listOf(headline, detail).filter { it.isNotBlank() }.joinToString("\n\n")
        availableLine.text = if (availableVersion.isNotBlank())
            getString(R.string.update_available_line, availableVersion)
        else
            getString(R.string.update_available_unknown)
        // For example, ready=false and canDownload=true gives a visible button labelled
        // download-and-install; both false hides it.
        installButton.visibility = if (ready || canDownload) View.VISIBLE else View.GONE
        installButton.text = getString(
            if (ready) R.string.action_install_update else R.string.action_download_install,
        )
        renderButtons()
    }

    private fun renderButtons() {
        checkButton.isEnabled = !busy
        installButton.isEnabled = !busy
        // Only show the permission shortcut while installs are not allowed.
        allowButton.visibility =
            if (UpdateInstaller.canInstall(this)) View.GONE else View.VISIBLE
    }

    private fun askNotificationsIfNeeded() {
        // POST_NOTIFICATIONS is a runtime permission only from API 33 (Tiramisu); earlier versions
        // need no request.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return
        if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) return
        requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), REQUEST_NOTIFICATIONS)
    }

    private fun alive(): Boolean = !isFinishing && !isDestroyed

    companion object {
        const val EXTRA_INSTALL = "install"
        private const val REQUEST_NOTIFICATIONS = 2540
    }
}
