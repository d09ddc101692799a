package ru.elmelix.tds

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.concurrent.thread
import ru.elmelix.tds.core.MarkingExportResult
import ru.elmelix.tds.core.MarkingResult
import ru.elmelix.tds.core.MarkingRow
import ru.elmelix.tds.core.MarkingSummary
import ru.elmelix.tds.core.ReceivingMarkingBoard

class ReceivingV2Activity : TdsActivity() {
    private var dealId: Int = 0
    private lateinit var session: Session

    private lateinit var result: TextView

    private var marking: MarkingSummary? = null
    private var markingProductId: Int = 0
    private var markingProductName: String? = null
    private var markingCodeKey: String? = null
    private var markingRawCode: String? = null
    private var markingRawPending = false
    private var pendingExport: MarkingExportResult? = null

    private var inFlight = false

    companion object {
        fun intent(activity: Activity, dealId: Int): Intent =
            Intent(activity, ReceivingV2Activity::class.java).putExtra("dealId", dealId)
    }

    private fun removeMarkingCode() {
        val address = tenant ?: return
        val token = session.accessToken ?: return
        val reason = findViewById<EditText>(R.id.rv2_marking_reason).text.toString()
        // The code key and raw code are read now and may be null; the request gets whatever was
        // selected at this moment.
        val codeKey = markingCodeKey
        val rawCode = markingRawCode
        markingAction { markingClient.remove(address, token, dealId, codeKey, rawCode, reason) }
    }

    private fun waiveMarkingCode() {
        val address = tenant ?: return
        val token = session.accessToken ?: return
        val reason = findViewById<EditText>(R.id.rv2_marking_reason).text.toString()
        val codeKey = markingCodeKey
        val rawCode = markingRawCode
        markingAction { markingClient.waive(address, token, dealId, codeKey, rawCode, reason) }
    }

    private fun markingScan(code: String) {
        val address = tenant ?: return
        val token = session.accessToken ?: return
        // A pending raw-code request takes the scanned value as the raw code instead of sending it
        if (markingRawPending) {
            // A pending raw-code request is consumed by exactly one scan; the next scan goes to
            // the server again.
            markingRawCode = code
            markingRawPending = false
            renderHeader()
            renderMarking()
            return
        }
        val productId = markingProductId
        // A product id of 0 means no product has been chosen yet, so there is nothing to attach
        // the code to.
        if (productId == 0) {
            markingMessage("Выберите товар и сканируйте код", warning = true)
            return
        }
        // Only one marking request runs at a time; the flag is cleared on the UI thread once the
        // reply is handled, and further scans are dropped until then.
        if (inFlight) return
        inFlight = true
        thread {
            // Any exception from the scan call becomes null here, so network and parse failures
            // all show the same "no answer" feedback.
            val scanResult = runCatching { markingClient.scan(address, token, dealId, productId, code) }.getOrNull()
            runOnUiThread {
                inFlight = false
                if (scanResult == null) {
                    ScanFeedback.show(this, result, getString(R.string.receiving_v2_no_answer), error = true)
                } else if (!scanResult.ok) {
                    ScanFeedback.show(this, result, scanResult.message.ifBlank { ReceivingMarkingBoard.actionFailed(0) }, error = true)
                } else {
                    ScanFeedback.show(this, result, scanResult.message.ifBlank { "Сохранено" }, ok = true)
                    markingMessage(scanResult.message.ifBlank { "Сохранено" })
                    loadMarking()
                }
            }
        }
    }

    private fun openProductChooser() {
        val summary = marking ?: return
        // Excluded rows are never offered, but whether the search box is shown depends on the size
        // of all rows, excluded ones included.
        val rows = summary.rows.filter { !it.excluded }
        val listBox = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(24, 8, 24, 8) }
        val dialog = AlertDialog.Builder(this)
            .setTitle("Товар")
            .setView(listBox)
            .setNegativeButton("Закрыть", null)
            .create()
        val listContainer = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        val filter = EditText(this).apply {
            hint = "Название товара"
            textSize = 15f
            inputType = InputType.TYPE_CLASS_TEXT
        }
        if (ReceivingMarkingBoard.searchVisible(summary.rows.size)) {
            listBox.addView(ReceivingV2Cards.text(this, "Найти товар", 12f, R.color.tds_muted))
            filter.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    fillProductChooser(listContainer, rows, dialog, s?.toString().orEmpty())
                }
                override fun afterTextChanged(s: Editable?) {}
            })
            listBox.addView(filter)
        }
        listBox.addView(listContainer)
        fillProductChooser(listContainer, rows, dialog, "")
        dialog.show()
    }

    private fun fillProductChooser(listContainer: LinearLayout, rows: List<MarkingRow>, dialog: AlertDialog, query: String) {
        // The list is rebuilt from scratch on every keystroke; a blank query shows every row,
        // otherwise a case-insensitive substring match on the name.
        listContainer.removeAllViews()
        val filtered = if (query.isBlank()) rows
        else rows.filter { it.name.lowercase().contains(query.lowercase()) }
        filtered.forEach { row ->
            listContainer.addView(Button(this).apply {
                text = row.name
                textSize = 15f
                minHeight = ReceivingV2Cards.dp(this@ReceivingV2Activity, 52)
                setOnClickListener {
                    markingProductId = row.productId
                    markingProductName = row.name
                    dialog.dismiss()
                    renderMarking()
                    ScanFeedback.focus(this@ReceivingV2Activity)
                }
            })
        }
    }

    private fun openCodeChooser() {
        val summary = marking ?: return
        val items = summary.codes.map { it.label }.toTypedArray()
        // With no codes there is nothing to choose, so no dialog opens.
        if (items.isEmpty()) return
        AlertDialog.Builder(this)
            .setTitle("Скан")
            .setItems(items) { _, which ->
                markingCodeKey = summary.codes[which].codeKey
                renderMarking()
            }
            .setNegativeButton("Закрыть", null)
            .show()
    }

    private fun openFileChooser() {
        if (markingProductId == 0) {
            markingMessage("Выберите товар и файл клиента", warning = true)
            return
        }
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
            addCategory(Intent.CATEGORY_OPENABLE)
            type = "*/*"
        }
        // If no app can open a document, the same warning as for a missing product is shown.
        runCatching { startActivityForResult(intent, 4101) }
            .onFailure { markingMessage("Выберите товар и файл клиента", warning = true) }
    }

    private fun exportMarking() {
        val address = tenant ?: return
        val token = session.accessToken ?: return
        if (inFlight) return
        inFlight = true
        thread {
            val export = runCatching { markingClient.export(address, token, dealId) }.getOrNull()
            runOnUiThread {
                inFlight = false
                if (export == null || !export.ok) {
                    // A null export and a failed export with a blank message both fall back to the
                    // generic export error.
                    markingMessage((export?.message ?: "").ifBlank { ReceivingMarkingBoard.exportFailed(0) }, warning = true)
                    return@runOnUiThread
                }
                // The export is kept until the save location comes back to onActivityResult; it is
                // cleared if no app can create the document.
                pendingExport = export
                val create = Intent(Intent.ACTION_CREATE_DOCUMENT).apply {
                    addCategory(Intent.CATEGORY_OPENABLE)
                    type = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"
                    putExtra(Intent.EXTRA_TITLE, export.fileName)
                }
                runCatching { startActivityForResult(create, 4102) }
                    .onFailure {
                        pendingExport = null
                        markingMessage(ReceivingMarkingBoard.exportFailed(0), warning = true)
                    }
            }
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled picker or a missing uri leaves the activity unchanged.
        if (resultCode != Activity.RESULT_OK) return
        val uri = data?.data ?: return
        // 4101: client file to upload, 4102: destination for the export
        when (requestCode) {
            4101 -> uploadMarkingFile(uri)
            4102 -> writeMarkingExport(uri)
        }
    }

    private fun uploadMarkingFile(uri: Uri) {
        val address = tenant ?: return
        val token = session.accessToken ?: return
        // The product is read once here, so choosing another product while the upload runs does
        // not change its target.
        val productId = markingProductId
        // Only the part after the last slash is sent as the name, e.g. a last segment of
        // "Download/list.xlsx" gives "list.xlsx"; with no segment the name is empty.
        val name = uri.lastPathSegment?.substringAfterLast('/') ?: ""
        markingAction {
            // An unreadable uri yields a failure result without calling the upload.
            val content = contentResolver.openInputStream(uri)?.use { it.readBytes() }
                ?: return@markingAction MarkingResult(false, "Выберите товар и файл клиента")
            val action = markingClient.uploadExpected(address, token, dealId, productId, name, content)
            // On success the server message is replaced by a summary built from the imported and
            // duplicate counts.
            if (action.ok) action.copy(message = ReceivingMarkingBoard.uploadDone(action.imported, action.duplicates)) else action
        }
    }

}
