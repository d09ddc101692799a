/*
 * Runs the arrival screen of a terminal: it checks the login, loads the tenant's clients on a
 * background thread and lets the user filter and pick one. The user then counts boxes and pallets,
 * adds camera photos up to a limit and a comment, and the report is posted through ArrivalClient.
 * Counters, the camera-denial notice and the chosen client id are saved in the instance state,
 * while photos stay in ArrivalDraft, so a rotation keeps the draft. ArrivalBoard decides whether
 * sending is allowed and builds most status texts. A send that outlives its screen reports to
 * liveScreen, the instance created in its place.
 */
package ru.elmelix.tds

import android.app.Activity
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
import ru.elmelix.tds.core.ArrivalBoard
import ru.elmelix.tds.core.ArrivalClient
import ru.elmelix.tds.core.ArrivalPhoto
import ru.elmelix.tds.core.CameraGate
import ru.elmelix.tds.core.CameraStep
import ru.elmelix.tds.core.MobileClientRef
import ru.elmelix.tds.core.TenantAddress

/** Экран прихода: выбор клиента, тара, комментарий, фото, отправка. */
class ArrivalActivity : TdsActivity() {

  /**
   * Supplies baseUrl for tenant, the access token for each request and the login check in
   * onResume.
   */
  private lateinit var session: Session
  private lateinit var status: TextView
  private lateinit var picker: View
  private lateinit var form: View

  private lateinit var search: EditText
  private lateinit var clientList: LinearLayout
  private lateinit var clientTitle: TextView
  private lateinit var boxesValue: TextView
  private lateinit var palletsValue: TextView
  private lateinit var photosValue: TextView
  private lateinit var comment: EditText
  private lateinit var photoButton: Button

  /**
   * Created on first use, when clients are loaded or a report is sent.
   */
  private val client by lazy { ArrivalClient(HttpUrlClient(), AndroidJson()) }

  /**
   * Holds the list from the last load; it is emptied on failure, and an empty list makes onResume
   * load again.
   */
  private var clients: List<MobileClientRef> = emptyList()
  /**
   * Null while the picker is shown, and canSend then keeps the send button off.
   */
  private var selected: MobileClientRef? = null
  private var boxes = 0
  private var pallets = 0
  // Фото храним в черновике, а не в Activity: так они переживают поворот экрана.
  private var photos: MutableList<ArrivalPhoto> = ArrivalDraft.photos
  /**
   * True from submit until its result arrives; it keeps the send button off even when the counters
   * allow sending.
   */
  private var sending = false

  /**
   * Null when no base URL is stored or parse gives null, and loadClients and submit then stop
   * early.
   */
  private val tenant: TenantAddress?
    get() = session.baseUrl?.let { TenantAddress.parse(it) }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_arrival)
    session = Session(this)

    status = findViewById(R.id.arrival_status)
    cameraNotice = savedInstanceState?.getString(KEY_CAMERA_NOTICE)
    picker = findViewById(R.id.arrival_picker)
    form = findViewById(R.id.arrival_form)
    search = findViewById(R.id.arrival_search)
    clientList = findViewById(R.id.arrival_clients)
    clientTitle = findViewById(R.id.arrival_client)
    boxesValue = findViewById(R.id.arrival_boxes_value)
    palletsValue = findViewById(R.id.arrival_pallets_value)
    photosValue = findViewById(R.id.arrival_photos)
    comment = findViewById(R.id.arrival_comment)
    photoButton = findViewById(R.id.arrival_photo)
    sendButton = findViewById(R.id.arrival_send)

    // Every edit of the search text rebuilds the buttons from the clients already loaded; no new
    // request is made.
    search.addTextChangedListener(object : TextWatcher {
      override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
      override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
      override fun afterTextChanged(s: Editable?) {
        renderClients()
      }
    })

    // Each button passes a step of one, and the other counter keeps its default step of zero.
    findViewById<Button>(R.id.arrival_boxes_minus).setOnClickListener { changeTare(boxes = -1) }
    findViewById<Button>(R.id.arrival_boxes_plus).setOnClickListener { changeTare(boxes = 1) }
    findViewById<Button>(R.id.arrival_pallets_minus).setOnClickListener { changeTare(pallets = -1) }
    findViewById<Button>(R.id.arrival_pallets_plus).setOnClickListener { changeTare(pallets = 1) }

    findViewById<Button>(R.id.arrival_change).setOnClickListener { showPicker() }
    photoButton.setOnClickListener { takePhoto() }
    sendButton.setOnClickListener { submit() }

    // Черновик сбрасываем только при новом запуске экрана, после поворота он сохраняется.
    if (savedInstanceState == null) ArrivalDraft.reset()
    restoreScreenState(savedInstanceState)
    // Отправка, начатая до пересоздания экрана, может ещё идти: её итог придёт на этот экран.
    if (savedInstanceState != null) {
      // The flag lives in the companion, so a send started by the destroyed instance keeps this
      // one's button off until its result arrives.
      sending = sendInFlight
      liveScreen = this
    }

    // These calls make the counters, photo count and send button match the restored or empty draft
    // before the first resume.
    updatePhotos()
    updateTare()
  }

  // Восстанавливает счётчики, надпись о камере и выбранного клиента после пересоздания экрана.
  private fun restoreScreenState(state: Bundle?) {
    if (state == null) return
    boxes = state.getInt(KEY_BOXES, 0)
    pallets = state.getInt(KEY_PALLETS, 0)
    cameraNotice = state.getString(KEY_CAMERA_NOTICE)
    // The value -1 marks a missing id, so only ids from 0 upward are kept; the client is picked
    // later by applyPendingSelection, once the list arrives.
    val id = state.getInt(KEY_CLIENT_ID, -1)
    if (id >= 0) pendingClientId = id
    // Надпись об отказе камеры показываем сразу.
    cameraNotice?.let { status.text = it }
  }

  // Пока показана надпись об отказе камеры, другие сообщения её не перекрывают.
  private fun announce(text: String) {
    if (cameraNotice != null) return
    status.text = text
  }

  // Клиент, выбранный до пересоздания экрана; выбирается снова после загрузки списка.
  private var pendingClientId: Int? = null
  // Надпись об отказе камеры; держится до новой попытки или выбора другого клиента.
  private var cameraNotice: String? = null

  private lateinit var sendButton: Button

  override fun onDestroy() {
    super.onDestroy()
    // The reference is cleared only while it still points here, so a newer screen that has taken
    // over is not dropped.
    if (liveScreen === this) liveScreen = null
  }

  override fun onResume() {
    super.onResume()
    // Without a login the screen hands over to LoginActivity and closes, so nothing below runs
    // without a session.
    if (!session.isLoggedIn) {
      startActivity(Intent(this, LoginActivity::class.java))
      finish()
      return
    }
    // Loading repeats on each resume until a non-empty list has arrived.
    if (clients.isEmpty()) loadClients()
    updateTare()
  }

  private fun loadClients() {
    val t = tenant
    val token = session.accessToken
    if (t == null || token == null) {
      status.text = "Нужен вход в кабинет"
      return
    }
    announce("Читаю клиентов…")
    // A null list means the request failed and an empty one means no active clients; results are
    // applied on the UI thread only if this activity still exists.
    thread {
      val list = client.clients(t, token)
      runOnUiThread {
        if (isDestroyed) return@runOnUiThread
        when {
          list == null -> {
            clients = emptyList()
            announce("Клиентов получить не удалось — проверьте связь")
          }
          list.isEmpty() -> {
            clients = emptyList()
            announce("Активных клиентов нет")
          }
          else -> {
            clients = list
            // With no query every client is shown, so the shown count and the total are both the
            // list size.
            announce(ArrivalBoard.clientsNote(list.size, list.size, ""))
          }
        }
        renderClients()
        // This runs after the list is filled, so a restored client id can be matched.
        applyPendingSelection()
      }
    }
  }

  private fun renderClients() {
    clientList.removeAllViews()
    val query = search.text?.toString() ?: ""
    val filtered = ArrivalBoard.filter(clients, query)
    // Показываем, сколько клиентов найдено по запросу.
    if (clients.isNotEmpty()) announce(ArrivalBoard.clientsNote(filtered.size, clients.size, query))
    for (item in filtered) {
      val button = Button(this).apply {
        text = item.name
        textSize = 16f
        isAllCaps = false
        gravity = Gravity.START or Gravity.CENTER_VERTICAL
        minHeight = dp(56)
        setOnClickListener { select(item) }
      }
      clientList.addView(button)
    }
  }

  /**
   * Picking by hand clears the draft, while applyPendingSelection passes keepDraft so restored
   * counters and photos stay.
   */
  private fun select(item: MobileClientRef, keepDraft: Boolean = false) {
    selected = item
    clientTitle.text = item.name
    if (!keepDraft) {
      // Черновик прежнего клиента новому не передаём.
      boxes = 0
      pallets = 0
      photos.clear()
      comment.setText("")
      cameraNotice = null
    }
    picker.visibility = View.GONE
    form.visibility = View.VISIBLE
    updateTare()
    updatePhotos()
    // This goes through announce, so a kept camera notice stays on screen.
    announce(ArrivalBoard.whyCannotSend(item.id, boxes, pallets))
  }

  private fun showPicker() {
    // Clearing the selection turns sending off through canSend; counters and photos stay until a
    // client is picked from the list.
    selected = null
    form.visibility = View.GONE
    picker.visibility = View.VISIBLE
    val query = search.text?.toString() ?: ""
    val shown = ArrivalBoard.filter(clients, query).size
    status.text = ArrivalBoard.clientsNote(shown, clients.size, query)
    renderClients()
  }

  private fun changeTare(boxes: Int = 0, pallets: Int = 0) {
    // Counts never drop below zero: minus at 0 gives 0 + -1 = -1, which becomes 0.
    this.boxes = (this.boxes + boxes).coerceAtLeast(0)
    this.pallets = (this.pallets + pallets).coerceAtLeast(0)
    updateTare()
  }

  // Обновляет счётчики тары и доступность отправки; при необходимости — строку статуса.
  private fun updateTare(keepNotice: Boolean = true) {
    boxesValue.text = boxes.toString()
    palletsValue.text = pallets.toString()
    val ready = ArrivalBoard.canSend(selected?.id, boxes, pallets)
    // The button needs both a ready draft and no send in progress.
    sendButton.isEnabled = ready && !sending
    // Submit passes false, so the result message set just before is not replaced by the counters
    // note.
    if (!keepNotice) return
    // Надпись об отказе камеры важнее счётчиков.
    val camera = cameraNotice
    if (camera != null) {
      status.text = camera
      return
    }
    status.text = if (ready) {
      ArrivalBoard.countersNote(boxes, pallets)
    } else {
      // Объясняем, чего не хватает для отправки.
      ArrivalBoard.whyCannotSend(selected?.id, boxes, pallets)
    }
  }

  private fun updatePhotos() {
    photosValue.text = ArrivalBoard.photoNote(photos.size)
    photoButton.isEnabled = !ArrivalBoard.photoLimitReached(photos.size)
    // At the limit this fixed text replaces the text from photoNote, and the photo button is
    // already off.
    if (ArrivalBoard.photoLimitReached(photos.size)) photosValue.text = "Фото: 5 из 5 — больше не добавить"
  }

  private fun takePhoto() {
    if (ArrivalBoard.photoLimitReached(photos.size)) return
    // Новая попытка снимает прежнюю надпись об отказе.
    cameraNotice = null
    // CameraGate chooses the step from the current permission: launch, ask, or show the denial.
    when (CameraGate.beforeLaunch(CameraPermission.granted(this))) {
      CameraStep.LAUNCH -> launchCamera()
      CameraStep.REQUEST_PERMISSION -> CameraPermission.request(this)
      CameraStep.DENIED -> showCameraDenied()
    }
  }

  // Одна надпись на любой отказ в доступе к камере.
  private fun showCameraDenied() {
    cameraNotice = getString(R.string.camera_denied)
    status.text = cameraNotice
  }

  private fun applyPendingSelection() {
    val pendingId = pendingClientId ?: return
    // The pending id is cleared before matching, so it is used once; a client missing from the new
    // list is simply not selected.
    pendingClientId = null
    val match = clients.firstOrNull { it.id == pendingId } ?: return
    select(match, keepDraft = true)
  }

  override fun onSaveInstanceState(outState: Bundle) {
    super.onSaveInstanceState(outState)
    outState.putInt(KEY_BOXES, boxes)
    outState.putInt(KEY_PALLETS, pallets)
    // Only a present notice is saved, so restoreScreenState reads null when there is none.
    cameraNotice?.let { outState.putString(KEY_CAMERA_NOTICE, it) }
    selected?.let { outState.putInt(KEY_CLIENT_ID, it.id) }
  }

  private fun launchCamera() {
    val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
    // No app on the device handles the capture intent.
    if (intent.resolveActivity(packageManager) == null) {
      status.text = "На этом ТСД камера недоступна"
      return
    }
    // Доступ к камере могут отозвать уже после проверки.
    try {
      @Suppress("DEPRECATION")
      startActivityForResult(intent, REQUEST_PHOTO)
    } catch (e: SecurityException) {
      showCameraDenied()
    }
  }

  override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
    if (requestCode != CameraPermission.REQUEST) {
      super.onRequestPermissionsResult(requestCode, permissions, grantResults)
      return
    }
    // An empty grant array, as when the request is interrupted, counts as denied.
    val granted = grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED
    // Разрешили — запускаем камеру, иначе показываем отказ.
    when (CameraGate.afterRequest(granted)) {
      CameraStep.LAUNCH -> launchCamera()
      else -> showCameraDenied()
    }
  }

  @Deprecated("Камера ТСД возвращает результат через startActivityForResult")
  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    super.onActivityResult(requestCode, resultCode, data)
    if (requestCode != REQUEST_PHOTO) return
    val shot = if (resultCode == Activity.RESULT_OK) {
      // Without an output URI the capture app returns a thumbnail in the "data" extra; a cancel, a
      // missing extra or a non-Bitmap extra gives null.
      data?.extras?.get("data") as? Bitmap
    } else {
      null
    }
    if (shot == null) {
      status.text = "Фото не сделано"
      return
    }
    val bytes = jpeg(shot)
    // Пустой снимок не добавляем.
    if (bytes.isEmpty()) {
      status.text = "Снимок не сохранился — сделайте ещё раз"
      return
    }
    // Кладём в черновик, чтобы снимок пережил пересоздание экрана.
    ArrivalDraft.photos.add(ArrivalPhoto(bytes))
    // Удачный снимок снимает надпись об отказе камеры.
    cameraNotice = null
    updatePhotos()
    // After a good shot the status shows the new photo count.
    status.text = ArrivalBoard.photoNote(photos.size)
  }

  /**
   * Converts dp to pixels by screen density and truncates; 56 dp at density 2.0 gives 112 px.
   */
  private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

  /**
   * Shrinks the longest side to MAX_PHOTO_SIDE and keeps the aspect ratio: 3200×2400 gets scale
   * 0.5 and becomes 1600×1200, and coerceAtLeast(1) keeps a very thin side above zero. Smaller
   * shots are compressed unscaled at JPEG quality 85.
   */
  private fun jpeg(source: Bitmap): ByteArray {
    var shot = source
    val longest = maxOf(shot.width, shot.height)
    if (longest > MAX_PHOTO_SIDE) {
      val scale = MAX_PHOTO_SIDE.toFloat() / longest
      shot = Bitmap.createScaledBitmap(
        shot,
        (shot.width * scale).toInt().coerceAtLeast(1),
        (shot.height * scale).toInt().coerceAtLeast(1),
        true,
      )
    }
    val out = ByteArrayOutputStream()
    shot.compress(Bitmap.CompressFormat.JPEG, 85, out)
    return out.toByteArray()
  }

  private fun submit() {
    // Repeated taps during a send are ignored.
    if (sending) return
    val clientRef = selected
    val t = tenant
    val token = session.accessToken
    // Та же проверка, что и для кнопки отправки.
    if (clientRef == null || t == null || token == null ||
      !ArrivalBoard.canSend(clientRef.id, boxes, pallets)
    ) {
      status.text = ArrivalBoard.whyCannotSend(clientRef?.id, boxes, pallets)
      return
    }
    // Values are copied before the thread starts, so edits made during the send don't change what
    // is posted, and photosCopy.size later tells how many photos to remove.
    val sentBoxes = boxes
    val sentPallets = pallets
    val note = ArrivalBoard.sanitizeComment(comment.text?.toString() ?: "")
    val photosCopy = photos.toList()
    sending = true
    // The shared flag lets a recreated screen know a send is still running.
    sendInFlight = true
    sendButton.isEnabled = false
    status.text = "Отправляю отчёт…"
    thread {
      val sent = client.submit(t, token, clientRef.id, sentBoxes, sentPallets, note, photosCopy)
      runOnUiThread {
        sendInFlight = false
        // After rotation the result goes to the screen that replaced this one.
        val screen = if (isDestroyed) liveScreen ?: return@runOnUiThread else this@ArrivalActivity
        with(screen) {
          sending = false
          // The message is built from the send result and the number of photos sent.
          status.text = ArrivalBoard.sentMessage(sent, photosCopy.size)
          if (sent.ok) {
            // Черновик очищаем только при успешной отправке, иначе его можно отправить ещё раз.
            boxes = 0
            pallets = 0
            // Only the photos that were sent go; one taken while sending stays in the draft.
            photos.subList(0, photosCopy.size).clear()
            comment.setText("")
          }
          // The result message stays, and the button is enabled again as the cleared or kept draft
          // allows.
          updateTare(keepNotice = false)
          updatePhotos()
        }
      }
    }
  }

  /**
   * REQUEST_PHOTO links onActivityResult to the camera launch, and the KEY_ constants name the
   * saved state entries; the two variables outlive any instance.
   */
  private companion object {
    const val REQUEST_PHOTO = 4201
    const val MAX_PHOTO_SIDE = 1600
    const val KEY_CAMERA_NOTICE = "arrivalCameraNotice"
    const val KEY_BOXES = "arrivalBoxes"
    const val KEY_PALLETS = "arrivalPallets"
    const val KEY_CLIENT_ID = "arrivalClientId"
    // Экран, которому доставляется результат отправки после пересоздания.
    var liveScreen: ArrivalActivity? = null
    /**
     * Set in submit and cleared when the result arrives; a recreated screen copies it into
     * sending.
     */
    var sendInFlight = false
  }
}
