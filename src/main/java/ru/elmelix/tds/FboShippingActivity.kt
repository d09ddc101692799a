/*
 * Lists the FBO shipping deals for one day and lets the user edit one selected deal: box and
 * pallet counters, a comment and load photos, then completion. Every network call runs on a plain
 * thread and returns through runOnUiThread. There, an isDestroyed check drops replies that arrive
 * after the screen is gone, and the loading, countsSaving, uploading and completing flags keep
 * only one request of their kind running. The selection lives in fields: selected, the counters,
 * photos, and savedComment, which holds the last text the server accepted. The day, counters,
 * photo count and deal id survive recreation through the saved bundle, and the deal is chosen
 * again by id once the list reloads. Completion saves the counters first and only then asks the
 * server to complete.
 */
package ru.elmelix.tds

import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.os.Bundle
import android.provider.MediaStore
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import java.io.ByteArrayOutputStream
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import kotlin.concurrent.thread
import ru.elmelix.tds.core.CameraGate
import ru.elmelix.tds.core.CameraStep
import ru.elmelix.tds.core.FboShippingBoard
import ru.elmelix.tds.core.FboShippingClient
import ru.elmelix.tds.core.ShipmentDeal
import ru.elmelix.tds.core.TenantAddress

/**
 * FBO shipping: the deals of today or tomorrow; for the chosen deal, boxes and pallets, a comment
 * and photos of the load, then completion, which notifies the client.
 */
class FboShippingActivity : TdsActivity() {
    /**
     * Created on first use, so the HTTP and JSON helpers exist only once a request is actually
     * made.
     */
    private val client by lazy {
        FboShippingClient(HttpUrlClient(), AndroidJson())
    }
    private lateinit var session: Session
    private lateinit var status: TextView
    private lateinit var todayButton: Button
    private lateinit var tomorrowButton: Button
    private lateinit var dealList: LinearLayout
    /**
     * Deal editor container: select makes it visible and hidePanel hides it again.
     */
    private lateinit var panel: View
    private lateinit var dealTitle: TextView
    private lateinit var boxesValue: TextView
    private lateinit var palletsValue: TextView
    private lateinit var comment: EditText
    private lateinit var driver: EditText
    private lateinit var car: EditText
    private lateinit var photoButton: Button
    private lateinit var photosValue: TextView
    private lateinit var completeButton: Button

    /** Shown day as yyyy-MM-dd: today or tomorrow. */
    private var day = ""
    /**
     * Deals of the shown day as last loaded; while it is empty, onResume reloads the list.
     */
    private var deals: List<ShipmentDeal> = emptyList()
    /**
     * Null means no deal is being edited, and most actions return early in that case.
     */
    private var selected: ShipmentDeal? = null
    /**
     * Local counters shown in the panel; a fresh selection starts them from the deal's own values.
     */
    private var boxes = 0
    private var pallets = 0
    /** Photos uploaded for the selected deal from this screen. */
    private var photos = 0
    /**
     * Comment text the server last accepted for the selected deal; saveComment skips sending text
     * equal to it.
     */
    private var savedComment = ""

    /**
     * Makes loadDeals ignore calls while a load is running.
     */
    private var loading = false
    // One counter save at a time; a change made meanwhile is sent when it returns.
    private var countsSaving = false
    /**
     * True when the local counters hold changes not yet sent.
     */
    private var countsDirty = false
    private var uploading = false
    /**
     * While true, the editor buttons are disabled and select, showDay and changeCounts ignore
     * input.
     */
    private var completing = false

    /** Deal chosen before the screen was recreated; applied once the list is loaded. */
    private var pendingDealId: Int? = null

    /**
     * Parsed again on every read; it is null when the session holds no base URL.
     */
    private val tenant: TenantAddress?
        get() = session.baseUrl?.let { TenantAddress.parse(it) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_fbo_shipping)
        session = Session(this)

        status = findViewById(R.id.fbo_status)
        todayButton = findViewById(R.id.fbo_today)
        tomorrowButton = findViewById(R.id.fbo_tomorrow)
        dealList = findViewById(R.id.fbo_deals)
        panel = findViewById(R.id.fbo_panel)
        dealTitle = findViewById(R.id.fbo_deal_title)
        boxesValue = findViewById(R.id.fbo_boxes_value)
        palletsValue = findViewById(R.id.fbo_pallets_value)
        comment = findViewById(R.id.fbo_comment)
        driver = findViewById(R.id.fbo_driver)
        car = findViewById(R.id.fbo_car)
        photoButton = findViewById(R.id.fbo_photo)
        photosValue = findViewById(R.id.fbo_photos_value)
        completeButton = findViewById(R.id.fbo_complete)

        todayButton.setOnClickListener { showDay(dayString(0)) }
        tomorrowButton.setOnClickListener { showDay(dayString(1)) }
        findViewById<Button>(R.id.fbo_refresh).setOnClickListener { loadDeals() }
        findViewById<Button>(R.id.fbo_boxes_minus).setOnClickListener { changeCounts(-1, 0) }
        findViewById<Button>(R.id.fbo_boxes_plus).setOnClickListener { changeCounts(1, 0) }
        findViewById<Button>(R.id.fbo_pallets_minus).setOnClickListener { changeCounts(0, -1) }
        findViewById<Button>(R.id.fbo_pallets_plus).setOnClickListener { changeCounts(0, 1) }
        comment.setOnFocusChangeListener { _, hasFocus -> if (!hasFocus) saveComment() }
        photoButton.setOnClickListener { takePhoto() }
        completeButton.setOnClickListener { confirmComplete() }

        // The default is set before restoring, so a saved day replaces it and a fresh start shows
        // today.
        day = dayString(0)
        restoreScreenState(savedInstanceState)
        renderDay()
        updatePanel()
    }

    /**
     * A deal id of -1 means none, because Bundle.getInt cannot return null; only ids of zero or
     * more become pending.
     */
    private fun restoreScreenState(state: Bundle?) {
        if (state == null) return
        day = state.getString(KEY_DAY) ?: day
        boxes = state.getInt(KEY_BOXES, 0)
        pallets = state.getInt(KEY_PALLETS, 0)
        photos = state.getInt(KEY_PHOTOS, 0)
        pendingDealId = state.getInt(KEY_DEAL_ID, -1).takeIf { it >= 0 }
    }

    /**
     * The deal is stored only by id; its data is fetched again after recreation.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString(KEY_DAY, day)
        outState.putInt(KEY_BOXES, boxes)
        outState.putInt(KEY_PALLETS, pallets)
        outState.putInt(KEY_PHOTOS, photos)
        selected?.let { outState.putInt(KEY_DEAL_ID, it.id) }
    }

    /**
     * Sends the user to login without a session; otherwise it loads only when no deals are held,
     * so coming back from the camera keeps the list and the selection.
     */
    override fun onResume() {
        super.onResume()
        if (!session.isLoggedIn) {
            startActivity(Intent(this, LoginActivity::class.java))
            finish()
            return
        }
        if (deals.isEmpty()) loadDeals()
    }

    /**
     * Date offset days from now on the device calendar; Calendar.add rolls over months and years,
     * so offset 1 on a month's last day gives the next month's first day.
     */
    private fun dayString(offset: Int): String {
        val calendar = Calendar.getInstance()
        calendar.add(Calendar.DAY_OF_YEAR, offset)
        return SimpleDateFormat("yyyy-MM-dd", Locale.US).format(calendar.time)
    }

    /**
     * Today's and tomorrow's strings are passed so the board can name the shown day.
     */
    private fun dayTitle(): String = FboShippingBoard.dayTitle(day, dayString(0), dayString(1))

    /**
     * The comment is saved before the panel closes; the list is cleared so a deal of the old day
     * can't be chosen while the new one loads.
     */
    private fun showDay(value: String) {
        if (completing) return
        saveComment()
        day = value
        deals = emptyList()
        hidePanel()
        renderDay()
        loadDeals()
    }

    private fun renderDay() {
        // Compared with today and tomorrow at render time, so a day string kept past midnight can
        // leave both buttons unselected.
        todayButton.isSelected = day == dayString(0)
        tomorrowButton.isSelected = day == dayString(1)
    }

    private fun loadDeals() {
        if (loading) return
        val address = tenant
        val token = session.accessToken
        if (address == null || token == null) {
            status.text = FboShippingBoard.NOT_LOGGED_IN
            return
        }
        loading = true
        status.text = FboShippingBoard.LOADING
        // Captured so the reply can be checked against the day shown when it returns.
        val shownDay = day
        thread {
            // Any exception becomes null: the list is then empty and listNote gets null for its
            // status text.
            val page = runCatching { client.deals(address, token, shownDay, shownDay) }.getOrNull()
            runOnUiThread {
                if (isDestroyed) return@runOnUiThread
                loading = false
                // The day was switched while this one loaded: load the shown day instead.
                if (shownDay != day) {
                    loadDeals()
                    return@runOnUiThread
                }
                deals = page ?: emptyList()
                status.text = FboShippingBoard.listNote(page, dayTitle().lowercase())
                renderDeals()
                // Runs after rendering, so a restored deal is selected again from the fresh data.
                applyPendingSelection()
            }
        }
    }

    /**
     * Rebuilds one button per deal; each click listener holds its own deal object.
     */
    private fun renderDeals() {
        dealList.removeAllViews()
        deals.forEach { deal ->
            dealList.addView(
                Button(this).apply {
                    text = FboShippingBoard.dealLabel(deal)
                    textSize = 16f
                    isAllCaps = false
                    gravity = Gravity.START or Gravity.CENTER_VERTICAL
                    // 56 dp converted to pixels by dp().
                    minHeight = dp(56)
                    setOnClickListener { select(deal) }
                },
            )
        }
    }

    private fun applyPendingSelection() {
        val pending = pendingDealId ?: return
        // Cleared before the lookup, so this runs once; if the deal is no longer listed, nothing
        // is selected.
        pendingDealId = null
        deals.firstOrNull { it.id == pending }?.let { select(it, resumed = true) }
    }

    /** [resumed]: the deal chosen before the screen was recreated; its counters and photos stay. */
    private fun select(deal: ShipmentDeal, resumed: Boolean = false) {
        if (completing) return
        // A fresh choice loads the deal's counters from the server data and clears the photo count
        // and the text fields; a resumed choice keeps the counters and photos restored from the
        // bundle.
        if (!resumed) {
            // A tapped button takes no focus in touch mode: the comment typed so far is saved here.
            saveComment()
            boxes = deal.boxes
            pallets = deal.pallets
            photos = 0
            comment.setText("")
            driver.setText("")
            car.setText("")
        }
        selected = deal
        // Whatever the field holds now becomes the baseline that saveComment compares against.
        savedComment = comment.text?.toString().orEmpty()
        // Unsent counter changes of the previous deal are dropped.
        countsDirty = false
        dealTitle.text = FboShippingBoard.dealLabel(deal)
        panel.visibility = View.VISIBLE
        updatePanel()
        // Shown while canFinish says the counters and photos are not yet enough.
        if (!FboShippingBoard.canFinish(boxes, pallets, photos)) status.text = FboShippingBoard.COMPLETE_WHY_EMPTY
    }

    private fun hidePanel() {
        // With selected cleared, late save replies for the old deal skip their status updates.
        selected = null
        countsDirty = false
        panel.visibility = View.GONE
    }

    private fun updatePanel() {
        boxesValue.text = boxes.toString()
        palletsValue.text = pallets.toString()
        // During an upload the photo label shows the upload text instead of the count.
        photosValue.text = if (uploading) getString(R.string.fbo_photo_upload) else "Фото: $photos"
        photoButton.isEnabled = !uploading && !completing
        completeButton.isEnabled = !completing
        listOf(R.id.fbo_boxes_minus, R.id.fbo_boxes_plus, R.id.fbo_pallets_minus, R.id.fbo_pallets_plus)
            .forEach { findViewById<Button>(it).isEnabled = !completing }
    }

    /**
     * Every change is also sent to the server; if a save is still running, saveCounts only leaves
     * the change marked dirty and it goes out when that save returns. For example, minus at 0
     * boxes stays at 0.
     */
    private fun changeCounts(boxesDelta: Int, palletsDelta: Int) {
        if (selected == null || completing) return
        // Counters never go below zero.
        boxes = (boxes + boxesDelta).coerceAtLeast(0)
        pallets = (pallets + palletsDelta).coerceAtLeast(0)
        countsDirty = true
        updatePanel()
        status.text = getString(R.string.fbo_counts_unsaved)
        saveCounts()
    }

    private fun saveCounts() {
        // Dirty is cleared before sending, so a tap during the request sets it again and the reply
        // sends the newer values in a second request.
        if (countsSaving || !countsDirty) return
        val deal = selected ?: return
        val address = tenant
        val token = session.accessToken
        if (address == null || token == null) {
            status.text = FboShippingBoard.NOT_LOGGED_IN
            return
        }
        countsSaving = true
        countsDirty = false
        // Snapshot taken on the UI thread; the request sends exactly these values.
        val sentBoxes = boxes
        val sentPallets = pallets
        thread {
            val saved = client.saveCounts(address, token, deal.id, sentBoxes, sentPallets)
            runOnUiThread {
                if (isDestroyed) return@runOnUiThread
                countsSaving = false
                // A failure for a deal that is no longer selected is dropped without marking
                // anything dirty.
                if (selected?.id == deal.id && !saved.ok) {
                    // Kept unsaved: the next change or the completion sends them again.
                    countsDirty = true
                    status.text = FboShippingBoard.saveFailedMessage(saved.status, saved.detail)
                    return@runOnUiThread
                }
                // Changes made while the request ran are sent now, so saves go out one after
                // another.
                if (countsDirty) {
                    saveCounts()
                } else if (selected?.id == deal.id && !completing) {
                    status.text = "${FboShippingBoard.boxesWord(boxes)} · ${FboShippingBoard.palletsWord(pallets)}"
                }
            }
        }
    }

    /**
     * Runs when the comment loses focus and before switching deal or day. The text is trimmed, so
     * adding only spaces sends nothing, and without a login it returns silently.
     */
    private fun saveComment() {
        val deal = selected ?: return
        val text = comment.text?.toString().orEmpty().trim()
        if (text == savedComment) return
        val address = tenant ?: return
        val token = session.accessToken ?: return
        thread {
            val saved = client.saveComment(address, token, deal.id, text)
            runOnUiThread {
                if (isDestroyed) return@runOnUiThread
                // A reply for a deal that is no longer selected changes nothing.
                if (selected?.id != deal.id) return@runOnUiThread
                if (saved.ok) {
                    savedComment = text
                } else {
                    status.text = "Комментарий не сохранился" + saved.detail.takeIf { it.isNotBlank() }?.let { " ($it)" }.orEmpty()
                }
            }
        }
    }

    private fun takePhoto() {
        if (selected == null || uploading) return
        // CameraGate turns the current permission state into one step: launch, ask or report
        // denial.
        when (CameraGate.beforeLaunch(CameraPermission.granted(this))) {
            CameraStep.LAUNCH -> launchCamera()
            CameraStep.REQUEST_PERMISSION -> CameraPermission.request(this)
            CameraStep.DENIED -> status.text = getString(R.string.camera_denied)
        }
    }

    private fun launchCamera() {
        val cameraIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        // resolveActivity returns null when no app handles image capture.
        if (cameraIntent.resolveActivity(packageManager) == null) {
            status.text = getString(R.string.fbo_no_camera)
            return
        }
        try {
            // Launching can throw SecurityException, which is reported like a denied permission.
            startActivityForResult(cameraIntent, REQUEST_PHOTO)
        } catch (error: SecurityException) {
            status.text = getString(R.string.camera_denied)
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray,
    ) {
        // Only the camera request is handled here; other codes go to the superclass.
        if (requestCode != CameraPermission.REQUEST) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)
            return
        }
        // An empty grantResults, as in a cancelled request, counts as not granted.
        when (CameraGate.afterRequest(grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED)) {
            CameraStep.LAUNCH -> launchCamera()
            else -> status.text = getString(R.string.camera_denied)
        }
    }

    @Deprecated("Камера ТСД возвращает результат через startActivityForResult")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode != REQUEST_PHOTO) return
        // Камера отдаёт миниатюру в extras под ключом "data".
        val bitmap = if (resultCode == RESULT_OK) data?.extras?.get("data") as? Bitmap else null
        if (bitmap == null) {
            status.text = getString(R.string.fbo_photo_cancelled)
            return
        }
        val jpeg = jpeg(bitmap)
        if (jpeg.isEmpty()) {
            status.text = getString(R.string.fbo_photo_failed)
            return
        }
        // After a recreation the deal is known only by its id until the list is loaded again.
        val dealId = selected?.id ?: pendingDealId ?: return
        uploadPhoto(dealId, jpeg)
    }

    private fun uploadPhoto(dealId: Int, jpeg: ByteArray) {
        val address = tenant
        val token = session.accessToken
        if (address == null || token == null) {
            status.text = FboShippingBoard.NOT_LOGGED_IN
            return
        }
        uploading = true
        status.text = getString(R.string.fbo_photo_upload)
        updatePanel()
        thread {
            // Any exception counts as a failed upload.
            val ok = runCatching { client.uploadPhoto(address, token, dealId, jpeg) }.getOrDefault(false)
            runOnUiThread {
                if (isDestroyed) return@runOnUiThread
                uploading = false
                // The count grows only if the same deal is still selected, or still pending after
                // a recreation.
                if ((selected?.id ?: pendingDealId) == dealId) {
                    if (ok) photos++
                    status.text = getString(if (ok) R.string.fbo_photo_saved else R.string.fbo_photo_failed)
                }
                updatePanel()
            }
        }
    }

    /**
     * For example, 3200×2400 gives factor 0.5 and 1600×1200, while 1200×900 is sent unscaled; JPEG
     * quality is 85.
     */
    private fun jpeg(source: Bitmap): ByteArray {
        val largest = maxOf(source.width, source.height)
        // Only the longest side is capped, and the aspect ratio is kept.
        val ready = if (largest > MAX_PHOTO_SIDE) {
            val factor = MAX_PHOTO_SIDE.toFloat() / largest
            Bitmap.createScaledBitmap(
                source,
                (source.width * factor).toInt().coerceAtLeast(1),
                (source.height * factor).toInt().coerceAtLeast(1),
                true,
            )
        } else {
            source
        }
        return ByteArrayOutputStream().use { output ->
            ready.compress(Bitmap.CompressFormat.JPEG, 85, output)
            output.toByteArray()
        }
    }

    /**
     * Before the dialog opens, no upload may be running and canFinish must hold; otherwise the
     * reason goes to the status line. Only the positive button starts complete.
     */
    private fun confirmComplete() {
        if (selected == null || completing) return
        if (uploading) {
            status.text = getString(R.string.fbo_photo_wait)
            return
        }
        if (!FboShippingBoard.canFinish(boxes, pallets, photos)) {
            status.text = FboShippingBoard.whyCannotFinish(boxes, pallets, photos)
            return
        }
        AlertDialog.Builder(this)
            .setTitle(FboShippingBoard.COMPLETE_TITLE)
            .setMessage(R.string.fbo_complete_text)
            .setPositiveButton(FboShippingBoard.COMPLETE_YES) { _, _ -> complete() }
            .setNegativeButton(FboShippingBoard.COMPLETE_NO, null)
            .show()
    }

    private fun complete() {
        // Checked again, since the dialog can be confirmed after another completion has started.
        if (completing) return
        val deal = selected ?: return
        val address = tenant
        val token = session.accessToken
        if (address == null || token == null) {
            status.text = FboShippingBoard.NOT_LOGGED_IN
            return
        }
        // Captured on the UI thread, so taps made while completing don't change what is sent.
        val sentBoxes = boxes
        val sentPallets = pallets
        val sentComment = comment.text?.toString().orEmpty().trim()
        val sentDriver = driver.text?.toString().orEmpty().trim()
        val sentCar = car.text?.toString().orEmpty().trim()

        completing = true
        status.text = FboShippingBoard.COMPLETING
        updatePanel()
        thread {
            // The counters are saved first; completion starts only once they are.
            val saved = client.saveCounts(address, token, deal.id, sentBoxes, sentPallets)
            // Non-null when the counter save failed; the message is shown and complete is not
            // called.
            val notStarted = FboShippingBoard.completeNotStarted(saved)
            val result = if (notStarted == null) {
                client.complete(
                    address, token, deal.id,
                    comment = sentComment,
                    driverName = sentDriver,
                    carNumber = sentCar,
                )
            } else {
                null
            }
            runOnUiThread {
                if (isDestroyed) return@runOnUiThread
                completing = false
                // A successful counter save clears dirty even when the completion itself failed.
                if (saved.ok) countsDirty = false
                status.text = when {
                    notStarted != null -> notStarted
                    result != null -> FboShippingBoard.completeMessage(result)
                    else -> ""
                }
                // Only a successful completion closes the panel; otherwise the deal stays open for
                // another try.
                if (result?.ok == true) hidePanel()
                updatePanel()
            }
        }
    }

    /**
     * Truncates toward zero, for example 56 at density 1.5 gives 84.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

    private companion object {
        // Request code that onActivityResult matches.
        const val REQUEST_PHOTO = 4203
        /** Maximum longest side of an uploaded photo, in pixels. */
        const val MAX_PHOTO_SIDE = 1_600

        // Bundle keys shared by onSaveInstanceState and restoreScreenState.
        const val KEY_DAY = "fboDay"
        const val KEY_DEAL_ID = "fboDealId"
        const val KEY_BOXES = "fboBoxes"
        const val KEY_PALLETS = "fboPallets"
        const val KEY_PHOTOS = "fboPhotos"
    }
}
