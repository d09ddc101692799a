/*
 * Runs a screen where a logged-in user picks a client, counts boxes and pallets, adds camera
 * photos and a comment, then sends a shipment that has no deal to the tenant server. Clients load
 * on a background thread and are filtered into buttons. Picking a client opens the form, and every
 * counter change re-checks `NoDealShipmentBoard.canSend` to enable sending. Photos go through
 * `CameraGate`, the permission request and `onActivityResult`, and are stored in `NoDealDraft`,
 * which also keeps the server shipment id and upload progress so a failed send can resume.
 * Counters, the camera message and the chosen client id survive recreation through the `Bundle`.
 */
package ru.elmelix.tds

import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.os.Bundle
import android.provider.MediaStore
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import java.io.ByteArrayOutputStream
import kotlin.concurrent.thread
import ru.elmelix.tds.core.CameraGate
import ru.elmelix.tds.core.CameraStep
import ru.elmelix.tds.core.MobileClientRef
import ru.elmelix.tds.core.NoDealPhoto
import ru.elmelix.tds.core.NoDealShipmentBoard
import ru.elmelix.tds.core.NoDealShipmentClient
import ru.elmelix.tds.core.TenantAddress

class NoDealShipmentActivity : TdsActivity() {
    /**
     * Built on first use, which may be on one of the background threads from `loadClients` or
     * `runFlow`. The default Kotlin `lazy` is synchronized, so both threads get the same instance.
     */
    private val client by lazy {
        NoDealShipmentClient(HttpUrlClient(), AndroidJson())
    }
    private lateinit var session: Session
    private lateinit var status: TextView
    private lateinit var form: View
    private lateinit var clientTitle: TextView
    private lateinit var boxesValue: TextView
    private lateinit var palletsValue: TextView
    private lateinit var comment: EditText
    private lateinit var photoButton: Button
    private lateinit var photosValue: TextView
    private lateinit var sendButton: Button
    /**
     * Stays empty until a load returns a non-empty page. `onResume` reloads only while it is
     * empty, so a failed or empty load is retried on every resume.
     */
    private var clients: List<MobileClientRef> = emptyList()
    /**
     * Null while the picker is shown. `canSend` and `whyCannotSend` then receive a null id, so
     * sending stays disabled.
     */
    private var selected: MobileClientRef? = null
    /**
     * `changeTare` keeps both counters at zero or above.
     */
    private var boxes = 0
    private var pallets = 0

    // Фото черновика живут в NoDealDraft и переживают пересоздание активити.
    private val photos: MutableList<NoDealPhoto> = NoDealDraft.photos
    /**
     * True from the start of `submit` until its UI callback. While it is set, a second submit and
     * `showPicker` are blocked and `updateTare` keeps the send button disabled.
     */
    private var sending = false
    private lateinit var search: EditText
    private lateinit var clientList: LinearLayout
    private lateinit var picker: View

    /**
     * Re-read from `session.baseUrl` on every access. It is null when no base URL is stored or
     * when `TenantAddress.parse` returns null.
     */
    private val tenant: TenantAddress?
        get() = session.baseUrl?.let { TenantAddress.parse(it) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_no_deal)
        session = Session(this)

        // Views are bound before `restoreScreenState`, because restoring may write the camera
        // message into `status`.
        status = findViewById(R.id.nodeal_status)
        picker = findViewById(R.id.nodeal_picker)
        form = findViewById(R.id.nodeal_form)
        search = findViewById(R.id.nodeal_search)
        clientList = findViewById(R.id.nodeal_clients)
        clientTitle = findViewById(R.id.nodeal_client)
        boxesValue = findViewById(R.id.nodeal_boxes_value)
        palletsValue = findViewById(R.id.nodeal_pallets_value)
        photosValue = findViewById(R.id.nodeal_photos)
        comment = findViewById(R.id.nodeal_comment)
        photoButton = findViewById(R.id.nodeal_photo)
        sendButton = findViewById(R.id.nodeal_send)

        search.addTextChangedListener(
            object : TextWatcher {
                override fun beforeTextChanged(value: CharSequence?, start: Int, count: Int, after: Int) =
                    Unit

                override fun onTextChanged(value: CharSequence?, start: Int, before: Int, count: Int) =
                    Unit

                // Each edit of the search text rebuilds the client buttons with the new filter.
                override fun afterTextChanged(value: Editable?) = renderClients()
            },
        )
        findViewById<Button>(R.id.nodeal_boxes_minus).setOnClickListener { changeTare(-1, 0) }
        findViewById<Button>(R.id.nodeal_boxes_plus).setOnClickListener { changeTare(1, 0) }
        findViewById<Button>(R.id.nodeal_pallets_minus).setOnClickListener { changeTare(0, -1) }
        findViewById<Button>(R.id.nodeal_pallets_plus).setOnClickListener { changeTare(0, 1) }
        findViewById<Button>(R.id.nodeal_change).setOnClickListener { showPicker() }
        photoButton.setOnClickListener { takePhoto() }
        sendButton.setOnClickListener { submit() }

        // Новый экран начинает с чистого черновика; при восстановлении черновик из NoDealDraft сохраняется.
        if (savedInstanceState == null) NoDealDraft.reset()
        // Runs after the draft decision, so a restored activity gets its counters back on top of
        // the kept `NoDealDraft` photos.
        restoreScreenState(savedInstanceState)
        updatePhotos()
        updateTare()
    }

    private fun restoreScreenState(state: Bundle?) {
        if (state == null) return
        // A fresh screen never gets here, so its counters keep their zero defaults.
        boxes = state.getInt(KEY_BOXES, 0)
        pallets = state.getInt(KEY_PALLETS, 0)
        cameraReason = state.getString(KEY_CAMERA_NOTICE)
        // A missing key reads as -1, which becomes null. The client cannot be selected yet because
        // the list is not loaded, so `applyPendingSelection` waits for the id.
        pendingClientId = state.getInt(KEY_CLIENT_ID, -1).takeIf { it >= 0 }
        cameraReason?.let(status::setText)
    }

    // Сообщение об отказе камеры: пока оно задано, строка состояния не перезаписывается подсказками.
    private var cameraReason: String? = null

    private fun announce(text: String) {
        // Hints are dropped while a camera message is set. Direct writes to `status.text`
        // elsewhere still override it.
        if (cameraReason != null) return
        status.text = text
    }

    override fun onResume() {
        super.onResume()
        // Without a login, the screen switches to `LoginActivity` and finishes, so Back does not
        // return to this form.
        if (!session.isLoggedIn) {
            startActivity(Intent(this, LoginActivity::class.java))
            finish()
            return
        }
        if (clients.isEmpty()) loadClients()
        updateTare()
    }

    private fun loadClients() {
        val address = tenant
        val token = session.accessToken
        // A missing tenant address or token stops the load before any thread is started.
        if (address == null || token == null) {
            status.text = "Нужен вход в кабинет"
            return
        }
        announce("Читаю клиентов…")
        // Список клиентов грузится в фоновом потоке; результат применяется, только если экран ещё жив.
        thread {
            // A null page means the request failed. An empty page means the server has no active
            // clients. The two cases get different messages.
            val page = client.clients(address, token)
            runOnUiThread {
                // The activity may have been destroyed while the request ran. In that case its
                // views are not touched.
                if (isDestroyed) return@runOnUiThread
                when {
                    page == null -> {
                        clients = emptyList()
                        announce("Клиентов получить не удалось — проверьте связь")
                    }
                    page.isEmpty() -> {
                        clients = emptyList()
                        announce("Активных клиентов нет")
                    }
                    else -> {
                        clients = page
                        // No query is applied yet, so the visible count and the total are both the
                        // page size.
                        announce(NoDealShipmentBoard.clientsNote(page.size, page.size, ""))
                    }
                }
                renderClients()
                // Выбор, сохранённый до пересоздания экрана, восстанавливается после загрузки списка.
                applyPendingSelection()
            }
        }
    }

    private fun renderClients() {
        // The buttons are rebuilt from scratch on each call, from `clients` filtered by the
        // current search text.
        clientList.removeAllViews()
        val query = search.text?.toString().orEmpty()
        val visible = NoDealShipmentBoard.filter(clients, query)
        // With an empty list, the earlier load message such as the connection failure stays on
        // screen.
        if (clients.isNotEmpty()) announce(NoDealShipmentBoard.clientsNote(visible.size, clients.size, query))
        visible.forEach { mobileClient ->
            clientList.addView(
                Button(this).apply {
                    text = mobileClient.name
                    textSize = 16f
                    isAllCaps = false
                    gravity = Gravity.START or Gravity.CENTER_VERTICAL
                    // 56 dp, converted to pixels by `dp`.
                    minHeight = dp(56)
                    setOnClickListener { select(mobileClient) }
                },
            )
        }
    }

    /** [resumed] — восстановление выбора после пересоздания экрана: черновик в [NoDealDraft] не сбрасывается. */
    private fun select(item: MobileClientRef, resumed: Boolean = false) {
        // A fresh pick clears the counters, photos, comment and camera message. A resumed pick
        // keeps everything, because the draft and counters were already restored.
        selected = item
        clientTitle.text = item.name
        var abandoned = false
        if (!resumed) {
            boxes = 0
            pallets = 0
            photos.clear()
            comment.setText("")
            cameraReason = null
            // Начатая на сервере отгрузка остаётся черновиком; локально она забывается.
            if (NoDealDraft.shipmentId != 0) {
                NoDealDraft.reset()
                abandoned = true
            }
        }
        picker.visibility = View.GONE
        form.visibility = View.VISIBLE
        updateTare()
        updatePhotos()
        // In the resumed path a camera message blocks this hint, because `cameraReason` is only
        // cleared on a fresh pick.
        announce(NoDealShipmentBoard.whyCannotSend(item.id, boxes, pallets))
        // Written directly rather than through `announce`, so this warning replaces the hint.
        if (abandoned) status.text = "Незавершённая отгрузка осталась в кабинете черновиком — удалите её там"
    }

    private fun showPicker() {
        // Changing the client while a send is in flight is ignored, so `runFlow` keeps the client
        // it captured.
        if (sending) return
        selected = null
        form.visibility = View.GONE
        picker.visibility = View.VISIBLE
        val query = search.text?.toString().orEmpty()
        val visible = NoDealShipmentBoard.filter(clients, query)
        // Set directly, so it also replaces a camera message.
        status.text = NoDealShipmentBoard.clientsNote(visible.size, clients.size, query)
        renderClients()
    }

    private fun changeTare(boxesDelta: Int, palletsDelta: Int) {
        // For example, boxes at 0 with delta -1 gives -1, which is clamped back to 0.
        boxes = (boxes + boxesDelta).coerceAtLeast(0)
        pallets = (pallets + palletsDelta).coerceAtLeast(0)
        updateTare()
    }

    /**
     * `submit` passes false so the send outcome message is not overwritten by a counter hint.
     */
    private fun updateTare(showStatus: Boolean = true) {
        boxesValue.text = boxes.toString()
        palletsValue.text = pallets.toString()
        val ready = NoDealShipmentBoard.canSend(selected?.id, boxes, pallets)
        // Even when ready, the button stays off while `sending` is true.
        sendButton.isEnabled = ready && !sending
        if (!showStatus) return
        // Сообщение об отказе камеры важнее подсказки по счётчикам.
        cameraReason?.let { status.text = it; return }
        status.text = if (ready) {
            NoDealShipmentBoard.countersNote(boxes, pallets)
        } else {
            NoDealShipmentBoard.whyCannotSend(selected?.id, boxes, pallets)
        }
    }

    private fun updatePhotos() {
        photosValue.text = NoDealShipmentBoard.photoNote(photos.size)
        photoButton.isEnabled = !NoDealShipmentBoard.photoLimitReached(photos.size)
        // При достигнутом лимите кнопка выключена — поясняем почему.
        if (NoDealShipmentBoard.photoLimitReached(photos.size)) {
            photosValue.text = "Фото: 5 из 5 — больше не добавить"
        }
    }

    private fun takePhoto() {
        // Taps beyond the photo limit do nothing, matching the disabled button.
        if (NoDealShipmentBoard.photoLimitReached(photos.size)) return
        // Новая попытка снять фото снимает прежнее сообщение об отказе камеры.
        cameraReason = null
        // `CameraGate` decides the step from the current permission state. Any step not listed
        // here is ignored.
        when (CameraGate.beforeLaunch(CameraPermission.granted(this))) {
            CameraStep.LAUNCH -> launchCamera()
            CameraStep.REQUEST_PERMISSION -> CameraPermission.request(this)
            CameraStep.DENIED -> showCameraDenied()
            else -> Unit
        }
    }

    private fun showCameraDenied() {
        cameraReason = getString(R.string.camera_denied)
        status.text = cameraReason
    }

    /** Клиент, выбранный до пересоздания экрана; применяется после загрузки списка. */
    private var pendingClientId: Int? = null

    private fun applyPendingSelection() {
        // The id is cleared before the lookup, so the restore is tried once. A client that is no
        // longer in the list is dropped without a message.
        val pending = pendingClientId ?: return
        pendingClientId = null
        clients.firstOrNull { it.id == pending }?.let { select(it, resumed = true) }
    }

    // Счётчики, сообщение камеры и выбранный клиент переживают пересоздание активити; фото лежат в NoDealDraft.
    override fun onSaveInstanceState(outState: Bundle) {
        // Only values that are set are written. A missing client id reads back as -1 and then
        // becomes null.
        super.onSaveInstanceState(outState)
        outState.putInt(KEY_BOXES, boxes)
        outState.putInt(KEY_PALLETS, pallets)
        cameraReason?.let { outState.putString(KEY_CAMERA_NOTICE, it) }
        selected?.let { outState.putInt(KEY_CLIENT_ID, it.id) }
    }

    private fun launchCamera() {
        val cameraIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        // A null result means no activity on the device handles image capture.
        if (cameraIntent.resolveActivity(packageManager) == null) {
            status.text = "На этом ТСД камера недоступна"
            return
        }
        try {
            startActivityForResult(cameraIntent, REQUEST_PHOTO)
        } catch (error: SecurityException) {
            showCameraDenied()
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray,
    ) {
        // Results for other request codes are passed to the base class unchanged.
        if (requestCode != CameraPermission.REQUEST) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)
            return
        }

        // An empty `grantResults`, as when the request is cancelled, gives null, which is not
        // equal to GRANTED and so counts as a refusal.
        when (CameraGate.afterRequest(grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED)) {
            CameraStep.LAUNCH -> launchCamera()
            else -> showCameraDenied()
        }
    }

    @Deprecated("Камера ТСД возвращает результат через startActivityForResult")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Results for other request codes are left to the base class call above.
        if (requestCode != REQUEST_PHOTO) return
        // Камера отдаёт миниатюру в extras под ключом "data".
        val bitmap = if (resultCode == RESULT_OK) data?.extras?.get("data") as? Bitmap else null
        if (bitmap == null) {
            status.text = "Фото не сделано"
            return
        }
        val jpeg = jpeg(bitmap)
        // An empty array means compression wrote nothing, so no empty photo is added to the draft.
        if (jpeg.isEmpty()) {
            status.text = "Снимок не сохранился — сделайте ещё раз"
            return
        }
        // Added through `NoDealDraft.photos`, the same list as `photos`, so the count below
        // already includes it.
        NoDealDraft.photos.add(NoDealPhoto(jpeg))
        cameraReason = null
        updatePhotos()
        status.text = NoDealShipmentBoard.photoNote(photos.size)
    }

    /**
     * For example, at density 2.0, `dp(56)` is 112 pixels. The fractional part is truncated.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

    private fun jpeg(source: Bitmap): ByteArray {
        // The longer side is scaled down to `MAX_PHOTO_SIDE` and the aspect ratio is kept. For
        // example, 3200x2400 gives a factor of 0.5 and becomes 1600x1200. A 1200x900 image is
        // compressed unchanged.
        val largest = maxOf(source.width, source.height)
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
        // The image is encoded as JPEG at quality 85, and `use` closes the stream after the bytes
        // are copied out.
        return ByteArrayOutputStream().use { output ->
            ready.compress(Bitmap.CompressFormat.JPEG, 85, output)
            output.toByteArray()
        }
    }

    private fun submit() {
        if (sending) return
        val chosen = selected
        val address = tenant
        val token = session.accessToken
        // The hint from `whyCannotSend` is shown even when the real cause is a missing address or
        // token.
        if (chosen == null || address == null || token == null) {
            status.text = NoDealShipmentBoard.whyCannotSend(selected?.id, boxes, pallets)
            return
        }
        if (!NoDealShipmentBoard.canSend(chosen.id, boxes, pallets)) {
            status.text = NoDealShipmentBoard.whyCannotSend(chosen.id, boxes, pallets)
            return
        }

        // Counters and comment are captured now, so edits made while the send runs do not change
        // the request.
        val sentBoxes = boxes
        val sentPallets = pallets
        val sentComment = NoDealShipmentBoard.comment(comment.text?.toString().orEmpty())

        sending = true
        sendButton.isEnabled = false
        status.text = "Отправляю отгрузку…"

        // A photo taken during the send lands after the snapshot. On success it is kept as
        // `extra`. For example, a snapshot of 3 and a list of 4 keeps 1 photo for the next
        // shipment.
        val photosSnapshot = photos.toList()
        thread {
            val outcome = runFlow(address, token, chosen, sentBoxes, sentPallets, sentComment, photosSnapshot)
            runOnUiThread {
                // A destroyed activity skips the update, but `NoDealDraft` already holds the
                // progress for a retry.
                if (isDestroyed) return@runOnUiThread
                sending = false
                status.text = outcome.message
                // On failure the counters, photos, comment and draft id stay, so tapping send
                // again resumes the same shipment.
                if (outcome.done) {
                    boxes = 0
                    pallets = 0
                    val extra = photos.drop(photosSnapshot.size)
                    photos.clear()
                    comment.setText("")
                    // Отгрузка завершена: новый сбор не должен унаследовать её номер.
                    NoDealDraft.reset()
                    photos.addAll(extra)
                }
                updateTare(showStatus = false)
                updatePhotos()
            }
        }
    }

    /**
     * Runs on the background thread in this order: start the shipment once, upload photos, send
     * the counts, then complete. The first failure returns with done false. Progress saved in
     * `NoDealDraft` lets a repeat send skip the steps that already succeeded.
     */
    private fun runFlow(
        address: TenantAddress,
        token: String,
        mobileClient: MobileClientRef,
        sentBoxes: Int,
        sentPallets: Int,
        sentComment: String,
        sentPhotos: List<NoDealPhoto>,
    ): Outcome {
        // Отгрузка создаётся только если в черновике ещё нет её номера.
        val shipmentId = NoDealDraft.shipmentId.takeIf { it != 0 }
            ?: run {
                // The server creates the shipment for this client and comment. A failure leaves no
                // id in the draft, so the next attempt starts again.
                val started = client.start(address, token, mobileClient.id, sentComment)
                if (!started.ok) return Outcome(NoDealShipmentBoard.startFailed(started.error), done = false)
                // The id is stored right away, so a later failure reuses this shipment instead of
                // creating a second one.
                started.shipmentId.also { NoDealDraft.shipmentId = it }
            }

        // Фото шлём с того места, где встали, а не с нуля.
        var uploaded = NoDealDraft.uploaded.coerceIn(0, sentPhotos.size)
        // For example, 4 photos with 2 already uploaded sends indexes 2 and 3 only. `coerceIn`
        // clamps a saved count that is larger than the snapshot.
        for (index in uploaded until sentPhotos.size) {
            val failure = client.sendPhoto(address, token, shipmentId, sentPhotos[index])
            // An empty string from `sendPhoto` means success. Any other text is the error shown to
            // the user.
            if (failure.isNotEmpty()) {
                return Outcome(
                    "${NoDealShipmentBoard.photoFailed(failure)} · черновик ждёт — повторите «Завершить», второй документ не появится",
                    done = false,
                )
            }
            uploaded = index + 1
            // Progress is saved after each photo, so a retry does not send this photo again.
            NoDealDraft.uploaded = uploaded
        }

        // Counts are sent after all photos. As with `sendPhoto`, an empty string means success.
        val counted = client.updateCounts(address, token, shipmentId, sentBoxes, sentPallets, sentComment)
        if (counted.isNotEmpty()) {
            return Outcome(
                "${NoDealShipmentBoard.countsFailed(counted)} · черновик ждёт — повторите «Завершить», второй документ не появится",
                done = false,
            )
        }

        val completed = client.complete(address, token, shipmentId)
        // Only a successful completion clears the draft in `submit`. Otherwise the id and upload
        // count stay, and a retry goes straight to counts and completion.
        return Outcome(NoDealShipmentBoard.sentMessage(completed, sentPhotos.size), done = completed.ok)
    }

    private class Outcome(val message: String, val done: Boolean)

    private companion object {
        /**
         * Matched in `onActivityResult` to pick out the camera result.
         */
        const val REQUEST_PHOTO = 4202
        /**
         * Upper limit, in pixels, for the longer side of a photo before it is encoded as JPEG.
         */
        const val MAX_PHOTO_SIDE = 1_600

        // Ключи состояния экрана в Bundle.
        const val KEY_BOXES = "nodealBoxes"
        const val KEY_PALLETS = "nodealPallets"
        const val KEY_CAMERA_NOTICE = "nodealCameraNotice"
        const val KEY_CLIENT_ID = "nodealClientId"
    }
}
