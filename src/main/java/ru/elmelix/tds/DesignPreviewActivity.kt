/*
 * Shows the terminal's warehouse screens filled with fixed demo data, so each layout can be viewed
 * without a cabinet connection. onCreate reads a screen key from the launching intent and passes
 * it to show. show inflates the layout for that key, puts a warning banner under the header, and
 * then runs one branch per key to fill views and wire buttons. Every screen switch goes back
 * through show, which rebuilds the whole view tree. Most buttons only open the shared explanation
 * dialog through explain; a few start the login, update or demo activities. The only mutable state
 * is the current key and the scan-burst detector: show and onDestroy both destroy the detector,
 * and the back key returns to home.
 */
package ru.elmelix.tds

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import ru.elmelix.tds.core.InventoryBoard
import ru.elmelix.tds.core.InventoryBox
import ru.elmelix.tds.core.InventoryDiscrepancy
import ru.elmelix.tds.core.InventoryElsewhere
import ru.elmelix.tds.core.InventoryLine
import ru.elmelix.tds.core.MarkingCheck
import ru.elmelix.tds.core.MarkingCode
import ru.elmelix.tds.core.MarkingOnline
import ru.elmelix.tds.core.MarkingProvider
import ru.elmelix.tds.core.MarkingRow
import ru.elmelix.tds.core.MarkingSummary
import ru.elmelix.tds.core.MobileClientRef
import ru.elmelix.tds.core.MoveBoard
import ru.elmelix.tds.core.MoveHistoryEntry
import ru.elmelix.tds.core.MoveItem
import ru.elmelix.tds.core.MoveKind
import ru.elmelix.tds.core.MovePlace
import ru.elmelix.tds.core.PackingBoard
import ru.elmelix.tds.core.PackingDeadline
import ru.elmelix.tds.core.PackingHandover
import ru.elmelix.tds.core.PackingLabel
import ru.elmelix.tds.core.PackingMarking
import ru.elmelix.tds.core.PackingOrder
import ru.elmelix.tds.core.PackingPacked
import ru.elmelix.tds.core.PackingPrint
import ru.elmelix.tds.core.PackingQueue
import ru.elmelix.tds.core.PackingQueueCounts
import ru.elmelix.tds.core.PackingView
import ru.elmelix.tds.core.PickOrder
import ru.elmelix.tds.core.PickOrderLine
import ru.elmelix.tds.core.PlacementCell
import ru.elmelix.tds.core.PlacementItemsBoard
import ru.elmelix.tds.core.PlacementLogEntry
import ru.elmelix.tds.core.PlacementShowcase
import ru.elmelix.tds.core.PutawayBoard
import ru.elmelix.tds.core.PutawayCellSummary
import ru.elmelix.tds.core.PutawayClientCount
import ru.elmelix.tds.core.PutawayHistoryEntry
import ru.elmelix.tds.core.PutawayItem
import ru.elmelix.tds.core.PutawayMode
import ru.elmelix.tds.core.PutawayPallet
import ru.elmelix.tds.core.PutawayPending
import ru.elmelix.tds.core.ReceivingCard
import ru.elmelix.tds.core.ReceivingContainer
import ru.elmelix.tds.core.ReceivingItem
import ru.elmelix.tds.core.ReceivingMarkingBoard
import ru.elmelix.tds.core.ReceivingScreen
import ru.elmelix.tds.core.ReceivingSession
import ru.elmelix.tds.core.ReceivingSuggestion
import ru.elmelix.tds.core.ReceivingV2Board
import ru.elmelix.tds.core.ScanBurstDetector

/** Предпросмотр экранов на учебных данных. */
class DesignPreviewActivity : TdsActivity() {
    /**
     * Key of the screen on display. show sets it before building anything, and onBackPressed reads
     * it to choose between leaving the activity and returning to home.
     */
    private var screen = "home"
    /**
     * Set only by the scanner branch and null on every other screen. It is kept in a field so that
     * the next show call or onDestroy can destroy it.
     */
    private var detector: ScanBurstDetector? = null
    /**
     * Three demo pick lines shared by several screens: picking and order use the first two, and
     * the scanner's sample picker offers all three barcodes. The status strings on picking and
     * order agree with the fourth and fifth arguments of the first two lines (3 + 1 = 4 and 1 + 0
     * = 1), but they are typed in, not computed. Editing these numbers means editing those strings
     * as well.
     */
    private val samples = listOf(
        PickOrderLine(
            "demo-1", "Футболка базовая", "2049815964891", 3, 1, "А-01-02-03",
            "PLT-0081", "STR-000142", otherPlaces = 2, article = "TS-101", sellerArticle = "MININOTE3",
            size = "M", color = "Чёрный",
        ),
        PickOrderLine(
            "demo-2", "Кроссовки", "4625010283425", 1, 0, "А-02-01-01",
            box = "STR-000207", article = "SN-204", sellerArticle = "SNEAKER-42",
            size = "42", color = "Белый",
        ),
        PickOrderLine(
            "demo-3", "Набор полотенец", "DEMO-003", 2, 2, "Буферная зона",
            box = "STR-000311", article = "TW-302", locationKind = "service",
        ),
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // With no screen extra the preview opens on home.
        show(intent.getStringExtra("screen") ?: "home")
    }

    /**
     * Builds the activity for one screen key from scratch. Each call inflates a fresh layout, so
     * no view, listener or added row from the previous screen survives. Calling it again with the
     * current key, as the refresh buttons do, resets that screen to its demo state.
     */
    private fun show(next: String) {
        // The old detector is destroyed before its screen is replaced, so a scanner left behind
        // stops reacting to input. The key is stored first so the back key always sees the screen
        // being built.
        detector?.destroy(); detector = null; screen = next
        // Any key not listed here, including a mistyped extra, gets the home layout. The second
        // when below has no else branch, so such a key gets the home views with no texts or
        // listeners filled in.
        setContentView(
            when (next) {
                "login" -> R.layout.activity_login
                "order" -> R.layout.activity_picking_order
                "session" -> R.layout.activity_receiving_session
                "scanner" -> R.layout.activity_test_scan
                "move" -> R.layout.activity_move
                "placementitems" -> R.layout.activity_placement_items
                "receiving" -> R.layout.activity_receiving
                "receivingv2" -> R.layout.activity_receiving_v2
                "putaway" -> R.layout.activity_putaway
                "picking" -> R.layout.activity_picking
                "kizduplicate" -> R.layout.activity_kiz_duplicate
                "inventory" -> R.layout.activity_inventory
                "packing" -> R.layout.activity_packing
                else -> R.layout.activity_home
            },
        )
        // The safe call lets layouts without a back button pass through. Where one exists it
        // always leads to home.
        findViewById<Button>(R.id.back)?.setOnClickListener { show("home") }
        // Hidden right after inflation, before any branch runs. A branch that wires this id later
        // attaches a listener to a button that stays hidden.
        findViewById<Button>(R.id.flush)?.visibility = View.GONE

        // Marks every screen as a preview. It is built in code, so no layout has to declare it.
        val banner = TextView(this).apply {
            text = "ПРЕДПРОСМОТР · учебные данные"
            textSize = 12f; setTextColor(getColor(R.color.tds_warning)); setPadding(24, 12, 24, 12)
        }
        // Баннер встаёт сразу под заголовком экрана.
        val root = findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as LinearLayout
        // Precondition for every layout listed above: its root must be a LinearLayout, or the cast
        // throws. The root must also already hold at least one child, because addView at index 1
        // fails on an empty group. The banner then sits at position 1, right after the first
        // child.
        root.addView(banner, 1)

        // Second pass over the same key. It fills the views of the freshly inflated layout with
        // demo texts, rows and click actions.
        when (next) {
            "home" -> {
                showText(this, R.id.cabinet, "Версия Codex · интерфейсы кабинета")
                // Tiles for features without a preview screen open the explanation dialog instead
                // of navigating.
                showButton(R.id.arrival) { explain() }
                // This tile starts a separate demo activity with reset set to true. It does not
                // open the picking branch of this activity, which in this file is reached through
                // the screen extra or its own refresh button.
                showButton(R.id.picking) { startActivity(Intent(this, PickingDemoActivity::class.java).putExtra("reset", true)) }
                showButton(R.id.receiving) { show("receiving") }
                showButton(R.id.putaway) { show("putaway") }
                showButton(R.id.receivingV2) { show("receivingv2") }
                showButton(R.id.placementItems) { show("placementitems") }
                showButton(R.id.dealLayout) { explain() }
                showButton(R.id.move) { show("move") }
                showButton(R.id.inventory) { show("inventory") }
                showButton(R.id.health) { explain() }
                showButton(R.id.warehouseLookup) { explain() }
                showButton(R.id.packing) { show("packing") }
                showButton(R.id.fboShipping) { explain() }
                showButton(R.id.noDealShipment) { explain() }
                showButton(R.id.pickingSettings) { explain() }
                showButton(R.id.kizDuplicate) { show("kizduplicate") }
                showButton(R.id.testScan) { show("scanner") }
                // The install flag is read from a new UpdateStore when the tile is tapped, so it
                // reflects hasReady at that moment, not when the screen was built.
                showButton(R.id.update) {
                    startActivity(Intent(this, UpdateActivity::class.java).putExtra("install", UpdateStore(this).hasReady))
                }
                // The logout tile is relabelled and rewired to show the login preview, so nothing
                // is signed out here.
                showText(this, R.id.logout, "Посмотреть экран входа")
                showButton(R.id.logout) { show("login") }
                // Extra button that leaves the preview for the real sign-in screen, passing signIn
                // as true. The same extra is used by the login preview's buttons.
                val cabinetEntry = Button(this).apply {
                    text = "Войти в мой кабинет"
                    setOnClickListener { startActivity(Intent(this@DesignPreviewActivity, LoginActivity::class.java).putExtra("signIn", true)) }
                }
                // Placed right after the banner. With the banner at index 1, this button lands at
                // index 2, above the rest of the home content.
                root.addView(cabinetEntry, root.indexOfChild(banner) + 1)
            }
            "receivingv2" -> {
                showText(this, R.id.rv2_title, "Учебный клиент")
                // The deal number text comes from ReceivingV2Board for the sample number 3010;
                // this file does no formatting of its own.
                showText(this, R.id.rv2_deal, ReceivingV2Board.dealNumber(3010))
                showText(this, R.id.rv2_phase, ReceivingV2Board.badge(ReceivingV2Board.Pane.ITEMS))
                // The phase badge is forced visible after being filled. findViewById is used
                // without a safe call here, so a layout without rv2_phase throws.
                findViewById<View>(R.id.rv2_phase).visibility = View.VISIBLE
                showText(this, R.id.rv2_sub, "Приёмка V2: контейнер, товары, сверка, размещение")
                showText(this, R.id.rv2_prog_items, ReceivingV2Board.progressItems(126))
                showText(this, R.id.rv2_prog_pallets, ReceivingV2Board.progressPallets(4))
                showText(this, R.id.rv2_prog_current, ReceivingV2Board.progressCurrent("STR-1000007"))
                // The same hint, for QtyMode.ONE and 5, is written again into rv2_items_hint
                // below, so both spots always show identical text.
                showText(this, R.id.rv2_prompt, ReceivingV2Board.itemHint(ReceivingV2Board.QtyMode.ONE, 5))

                // The step strip is drawn for the ITEMS pane, the same pane as the badge above.
                ReceivingV2Cards.steps(this, findViewById(R.id.rv2_steps), ReceivingV2Board.Pane.ITEMS)

                showText(this, R.id.rv2_pallet_step, "Шаг 1: новый короб / паллета")
                showText(
                    this, R.id.rv2_pallet_hint,
                    "Возьмите напечатанную STR, наклейте на короб / паллету и пикните ШК сканером (ТСД) или введите вручную.",
                )
                // The text depends on the flag passed to strWhereToGet; this preview always passes
                // false.
                showText(this, R.id.rv2_str_where, ReceivingV2Board.strWhereToGet(false))
                showText(
                    this, R.id.rv2_str_note,
                    "Пикнуть здесь можно только ШК из напечатанного рулона: код товара или уже использованная этикетка дадут «Этикетка … не найдена / уже использована».",
                )
                showText(
                    this, R.id.rv2_mode_warn,
                    "Режим этой приёмки — «вручную»: короба и STR здесь не нужны, количества вносят в карточке приёмки. Сканер по этой сделке не подключится.",
                )

                showText(this, R.id.rv2_current_label, "Текущий короб / паллета")
                showText(this, R.id.rv2_current_bc, "STR-1000007")
                // Literal 24, which agrees with the two demo item rows below: 12 + 12.
                showText(this, R.id.rv2_current_qty, "24")
                showText(this, R.id.rv2_current_qty_label, "всего в коробе / на паллете")

                showText(this, R.id.rv2_items_hint, ReceivingV2Board.itemHint(ReceivingV2Board.QtyMode.ONE, 5))
                showText(this, R.id.rv2_items_label, "Содержимое короба / паллеты".uppercase())
                val demoItems = findViewById<LinearLayout>(R.id.rv2_items)
                // Anything already in the container is cleared before the demo rows go in. Each
                // item row's tap opens the explanation.
                demoItems.removeAllViews()
                listOf(
                    ReceivingItem(
                        "5100", "Футболка базовая", "TS-101",
                        barcode = "4670542090522", quantity = 12,
                    ),
                    ReceivingItem(
                        "5101", "Кроссовки", "SN-204",
                        barcode = "2049815964891", quantity = 12,
                    ),
                ).forEach { demoItems.addView(ReceivingV2Cards.itemRow(this, it) { explain() }) }

                showText(this, R.id.rv2_recon_title, "Сверка заявки и факта")
                showText(
                    this, R.id.rv2_recon_hint,
                    "Сейчас нужно: проверьте расхождения и обязательные даты, затем подтвердите завершение приёмки.",
                )
                showText(this, R.id.rv2_recon_cols, "Товар   Заявлено / Принято   Статус")
                // Each row carries declared quantity, accepted quantity and their difference as
                // literals, and the seventh argument equals the sixth minus the fifth: 12 − 12 = 0
                // for match, 12 − 14 = −2 for shortage, 3 − 0 = 3 for surplus. Nothing recomputes
                // the difference, so changing one quantity means changing it too.
                val reconRows = listOf(
                    ReceivingV2Board.ReconRow("5100", "Футболка базовая", "TS-101", "4670542090522", 12, 12, 0, "match"),
                    ReceivingV2Board.ReconRow("5101", "Кроссовки", "SN-204", "2049815964891", 14, 12, -2, "shortage"),
                    ReceivingV2Board.ReconRow("5102", "Набор полотенец", "TW-302", "DEMO-003", 0, 3, 3, "surplus", true),
                )
                // counts(reconRows) supplies the number shown on each filter, and ALL is marked
                // active. Choosing another filter only opens the explanation, and the rows below
                // are never filtered.
                ReceivingV2Cards.filters(
                    this, findViewById(R.id.rv2_filters), ReceivingV2Board.counts(reconRows), ReceivingV2Board.ReconFilter.ALL,
                ) { explain() }
                val demoRecon = findViewById<LinearLayout>(R.id.rv2_recon_rows)
                demoRecon.removeAllViews()
                // All three rows are added in list order, so match, shortage and surplus appear
                // together.
                reconRows.forEach { demoRecon.addView(ReceivingV2Cards.reconRow(this, it)) }

                showText(this, R.id.rv2_stock_target_title, "Куда положить принятый товар?")
                showText(this, R.id.rv2_stock_warehouse, "На основной склад")
                showText(this, R.id.rv2_stock_fbs, "Сразу на склад ФБС")
                showText(
                    this, R.id.rv2_stock_hint,
                    "Товар просто ляжет на склад. Продавать его на маркетплейсе можно будет позже, с экрана остатков.",
                )

                showText(this, R.id.rv2_place_title, "Размещение по ячейкам")
                // placeWaiting receives a fixed 3 rather than the size of the buffer list below.
                showText(this, R.id.rv2_place_hint, ReceivingV2Board.placeWaiting(3))
                val demoBuffer = findViewById<LinearLayout>(R.id.rv2_buffer)
                demoBuffer.removeAllViews()
                // Two containers in status buffer, each holding one item line of 12 units. A tap
                // on either opens the explanation.
                listOf(
                    ReceivingContainer(1, "STR-1000007", "buffer", items = listOf(
                        ReceivingItem(productName = "Футболка базовая", barcode = "4670542090522", quantity = 12),
                    )),
                    ReceivingContainer(2, "STR-1000008", "buffer", items = listOf(
                        ReceivingItem(productName = "Кроссовки", barcode = "2049815964891", quantity = 12),
                    )),
                ).forEach { demoBuffer.addView(ReceivingV2Cards.bufferRow(this, it) { explain() }) }

                showText(this, R.id.rv2_place_pallet_label, "Размещаем короб / паллету")
                showText(this, R.id.rv2_place_pallet_bc, "STR-1000007")
                showText(this, R.id.rv2_suggest_label, "Подсказка — везти в ячейку")
                showText(this, R.id.rv2_suggest_addr, "E2-17-1-1")
                showText(this, R.id.rv2_suggest_hint, "Свободна, рядом другие короба / паллеты этого клиента")
                showText(this, R.id.rv2_suggest_others_label, "Другие свободные:")
                val demoSuggestOthers = findViewById<LinearLayout>(R.id.rv2_suggest_others)
                demoSuggestOthers.removeAllViews()
                // Each alternative address is wrapped in a ReceivingSuggestion with the same first
                // argument, 7. Taps open the explanation.
                listOf("E2-17-2-1", "E2-18-1-1").forEach { code ->
                    demoSuggestOthers.addView(ReceivingV2Cards.suggestionRow(
                        this,
                        ReceivingSuggestion(7, code),
                    ) { explain() })
                }

                // doneScreen is given a mixed list: one container already stored at E2-17-1-1 and
                // one still in buffer. Its title, subtitle, lines and call to action are then
                // copied into the done pane unchanged.
                val complete = ReceivingV2Board.doneScreen(listOf(
                    ReceivingContainer(1, "STR-1000007", "stored", "E2-17-1-1", items = listOf(
                        ReceivingItem(productName = "Футболка базовая", barcode = "4670542090522", quantity = 12),
                    )),
                    ReceivingContainer(2, "STR-1000008", "buffer", items = listOf(
                        ReceivingItem(productName = "Кроссовки", barcode = "2049815964891", quantity = 12),
                    )),
                ))
                showText(this, R.id.rv2_done_title, complete.title)
                showText(this, R.id.rv2_done_sub, complete.subtitle)
                ReceivingV2Cards.doneLines(this, findViewById(R.id.rv2_done_lines), complete.lines)
                // Unlike showText, this line uses no safe call, so a layout without rv2_done_cta
                // throws here.
                findViewById<Button>(R.id.rv2_done_cta).text = complete.cta

                showText(this, R.id.rv2_lock_title, "Эту приёмку уже приняли вручную в офисе")
                showText(this, R.id.rv2_lock_client, "Учебный клиент")
                // manualLockWhen receives a raw timestamp string and returns the text shown; any
                // formatting happens inside ReceivingV2Board.
                showText(this, R.id.rv2_lock_when, ReceivingV2Board.manualLockWhen("2026-10-03T14:52:11"))
                showText(this, R.id.rv2_lock_text, "Сканировать нельзя: количества внесли и зафиксировали в кабинете.")

                // Текст подтверждения отмены приёмки.
                val cancelText = ReceivingV2Board.cancelLines(ReceivingV2Board.CancelImpact(
                    3, 27, 2, 4,
                    listOf("E2-17-1-1", "E2-18-1-1"),
                    listOf("Учебный клиент" to 27),
                    listOf(Triple("Футболка базовая", "TS-101", 15)),
                ))
                // The cancel confirmation lines are shown in the shared result field, joined with
                // a middle dot, instead of in a dialog.
                showText(this, R.id.result, cancelText.joinToString(" · "))

                // Every pane is switched on together, so the preview shows all phases of the flow
                // at once instead of one pane at a time. The safe call skips any pane id the
                // layout lacks.
                listOf(
                    R.id.rv2_pane_pallet, R.id.rv2_pane_items, R.id.rv2_pane_recon,
                    R.id.rv2_pane_place, R.id.rv2_pane_done,
                ).forEach { findViewById<View>(it)?.visibility = View.VISIBLE }
                // Every action of the flow opens the explanation dialog and nothing else. This
                // includes the quantity steps, the stock-target choices and the shared accept
                // button.
                listOf(
                    R.id.rv2_volume_pallet, R.id.rv2_volume_box, R.id.rv2_qty_one, R.id.rv2_qty_ask,
                    R.id.rv2_step_1, R.id.rv2_step_5, R.id.rv2_step_10, R.id.rv2_finish_pallet,
                    R.id.rv2_go_recon, R.id.rv2_recon_back, R.id.rv2_recon_confirm,
                    R.id.rv2_stock_warehouse, R.id.rv2_stock_fbs,
                    R.id.rv2_place_cancel, R.id.rv2_place_leave,
                    R.id.rv2_done_cta, R.id.rv2_done_list, R.id.rv2_menu, R.id.accept,
                ).forEach { showButton(it) { explain() } }
                // These optional blocks are forced visible without a safe call, so each id must
                // exist in the layout.
                findViewById<View>(R.id.rv2_place_cell).visibility = View.VISIBLE
                findViewById<View>(R.id.rv2_suggest_others_label).visibility = View.VISIBLE
                findViewById<View>(R.id.rv2_stock_target).visibility = View.VISIBLE
                findViewById<View>(R.id.rv2_mode_warn).visibility = View.VISIBLE

                // Маркировка: все панели видны разом.
                // The numbers follow the column header below: accepted, codes, in list, remaining,
                // then the flag for no marking. Remaining is 12 − 3 = 9 for the first row and 6 −
                // 0 = 6 for the second.
                val markingDemoRows = listOf(
                    MarkingRow(5100, "Футболка базовая", 12, 3, 5, remaining = 9),
                    MarkingRow(5101, "Носки, 3 пары", 6, 0, 0, true, 6),
                )
                // The summary runs in SCAN mode with one code whose check is partial and carries a
                // fallback reason and a provider answer, so every marking block has data.
                // scannedCount 3 is what the badge call below receives. linkedMapOf keeps pending
                // before confirmed, so anything iterating the counts sees that order.
                val marking = MarkingSummary(
                    ReceivingMarkingBoard.Mode.SCAN.raw,
                    rows = markingDemoRows,
                    codes = listOf(
                        MarkingCode(
                            "0104670542090522215ABC", 5100, MarkingCheck(
                                "partial",
                                "external_status",
                                "unknown",
                                fallbackReason = "not_connected",
                                providers = listOf(MarkingProvider("Truemark", "ok")),
                            ),
                        ),
                    ),
                    scannedCount = 3,
                    expectedCount = 5,
                    online = MarkingOnline(
                        true, true,
                        counts = linkedMapOf("pending" to 2, "confirmed" to 5),
                    ),
                )

                showText(
                    this, R.id.rv2_marking_lead,
                    "Сканируйте код с каждой принятой единицы товара. Количество товара учитывается в обычной приёмке.",
                )
                showText(
                    this, R.id.rv2_marking_note,
                    "Проверяем формат, повторы, товар и список поставки. Онлайн-проверка использует подключение клиента к ЧЗ. Если оно недоступно, статус проверяется через Truemark и MarketFox. Резервные сервисы не подтверждают криптографическую подлинность.",
                )
                showText(this, R.id.rv2_marking_how, "Как это работает?")
                showText(this, R.id.rv2_marking_toggle, "Честный знак")
                // The badge is built from the raw mode value and the scanned count, 3.
                showText(this, R.id.rv2_marking_badge, ReceivingMarkingBoard.badge(marking.modeValue, marking.scannedCount))

                showText(this, R.id.rv2_marking_mode_label, "Проверка для этой поставки")
                // Each mode option shows the label its Mode entry carries, so relabelling an entry
                // changes the text here too.
                showText(this, R.id.rv2_marking_mode_off, ReceivingMarkingBoard.Mode.OFF.label)
                showText(this, R.id.rv2_marking_mode_scan, ReceivingMarkingBoard.Mode.SCAN.label)
                showText(this, R.id.rv2_marking_mode_whitelist, ReceivingMarkingBoard.Mode.WHITELIST.label)
                showText(this, R.id.rv2_marking_save, "Сохранить режим и исключения")
                // Set directly rather than through showText, so a layout without this checkbox
                // throws.
                findViewById<CheckBox>(R.id.rv2_marking_online).text =
                    "Дополнительно проверять статус онлайн"

                showText(
                    this, R.id.rv2_marking_cols,
                    listOf("Товар", "Принято", "Кодов", "В списке", "Осталось", "Без ЧЗ").joinToString("   "),
                )
                val demoMarking = findViewById<LinearLayout>(R.id.rv2_marking_rows)
                demoMarking.removeAllViews()
                // The row callback ignores both of its arguments, so nothing a row reports is
                // stored or shown.
                marking.rows.forEach { demoMarking.addView(
                    ReceivingMarkingCards.row(this, it, false) { _, _ -> }
                ) }

                showText(this, R.id.rv2_marking_product_label, "Товар")
                // first() throws on an empty list. The rows literal above always holds two
                // entries, so the first row's name is shown.
                showText(this, R.id.rv2_marking_product, marking.rows.first().name)
                showText(this, R.id.rv2_marking_code_label, "Код маркировки")
                showText(this, R.id.rv2_marking_code_hint, "Сканируйте Data Matrix и нажмите Enter")
                showText(this, R.id.rv2_marking_code_submit, "Записать код")
                showText(this, R.id.rv2_marking_file_label, "Файл клиента для выбранного товара")
                showText(this, R.id.rv2_marking_upload, "Загрузить список")

                // Both texts come from the MarkingOnline built above: the summary from its counts
                // map and the connection line from its configured flag.
                showText(this, R.id.rv2_marking_online_summary, ReceivingMarkingBoard.onlineSummary(marking.online.counts))
                showText(this, R.id.rv2_marking_online_connection, ReceivingMarkingBoard.connectionText(marking.online.configured))
                showText(this, R.id.rv2_marking_recheck, "Повторить онлайн-проверку всех кодов")

                showText(this, R.id.rv2_marking_results_label, "Ответы сервисов — последние 100 сканов")
                val demoCodes = findViewById<LinearLayout>(R.id.rv2_marking_codes)
                demoCodes.removeAllViews()
                // Only one code row appears, because the summary holds a single code.
                marking.codes.forEach { demoCodes.addView(ReceivingMarkingCards.codeRow(this, it)) }

                showText(this, R.id.rv2_marking_corrections_title, "Исправить ошибочный скан")
                // The correction picker shows the label of that same single code, so the demo
                // picker and the results list agree.
                showText(this, R.id.rv2_marking_pick_code, marking.codes.first().label)
                showText(this, R.id.rv2_marking_pick_raw, "Или код с этикетки (если его нет среди последних 100)")
                showText(this, R.id.rv2_marking_reason_label, "Причина")
                showText(this, R.id.rv2_marking_remove, "Удалить выбранный скан")
                showText(this, R.id.rv2_marking_waive, "Принять выбранный код по решению менеджера")

                showText(this, R.id.rv2_marking_refresh, "Обновить сверку")
                showText(this, R.id.rv2_marking_export, "Выгрузить коды ЧЗ (Excel)")

                // The message line shows a fixed upload result built from 12 and 3.
                showText(this, R.id.rv2_marking_message, ReceivingMarkingBoard.uploadDone(12, 3))

                // Export and waive appear in this list and in the button list below, so they are
                // both shown and wired.
                listOf(
                    R.id.rv2_marking, R.id.rv2_marking_body, R.id.rv2_marking_settings,
                    R.id.rv2_marking_work, R.id.rv2_marking_online_panel,
                    R.id.rv2_marking_corrections, R.id.rv2_marking_export,
                    R.id.rv2_marking_waive,
                ).forEach { findViewById<View>(it)?.visibility = View.VISIBLE }
                // Every marking control opens the explanation. None of them changes the summary or
                // reloads the rows.
                listOf(
                    R.id.rv2_marking_toggle, R.id.rv2_marking_how, R.id.rv2_marking_save,
                    R.id.rv2_marking_product, R.id.rv2_marking_code_submit,
                    R.id.rv2_marking_upload, R.id.rv2_marking_recheck,
                    R.id.rv2_marking_pick_code, R.id.rv2_marking_pick_raw,
                    R.id.rv2_marking_remove, R.id.rv2_marking_refresh,
                    R.id.rv2_marking_export, R.id.rv2_marking_waive,
                ).forEach { showButton(it) { explain() } }
            }
            "receiving" -> {
                showText(this, R.id.status, "Одна незавершённая приёмка")
                // One action is shared by the session row and the client row, so both start the
                // receiving demo activity with reset set to true.
                val open = {
                    startActivity(Intent(this, ReceivingDemoActivity::class.java).putExtra("reset", true))
                }
                // The session fields are positional, so their order must follow the
                // ReceivingSession constructor.
                findViewById<LinearLayout>(R.id.sessions).addView(
                    ReceivingList.sessionRow(
                        this,
                        ReceivingSession(
                            "demo-session-104",
                            "receiving",
                            7,
                            104,
                            "Учебный клиент",
                            "Приёмка #104",
                            24,
                        ),
                        open,
                    ),
                )
                // The client row reuses the same client number 7 and name as the session above.
                findViewById<LinearLayout>(R.id.clients).addView(ReceivingList.clientRow(this, MobileClientRef(7, "Учебный клиент"), open))
                // Refresh calls show again, which inflates a fresh layout, so the session and
                // client rows are not added twice.
                showButton(R.id.refresh) { show("receiving") }
            }
            "picking" -> {
                showText(this, R.id.status, "1 учебный заказ · осталось 3 из 4 шт")
                val orders = findViewById<LinearLayout>(R.id.orders)
                // Only the first two samples become cards, both captioned with the same demo
                // order. A tap starts the workflow demo activity with reset set to true.
                samples.take(2).forEach { line ->
                    orders.addView(ProductCard.create(this, line, null, null, "Заказ DEMO-1042 · Учебный клиент") {
                        startActivity(Intent(this, WorkflowDemoActivity::class.java).putExtra("reset", true))
                    })
                }
                showText(this, R.id.filterClient, "Все клиенты")
                // The dialog lists two clients, but the choice is ignored, so the button label
                // stays on all clients.
                showButton(R.id.filterClient) {
                    AlertDialog.Builder(this)
                        .setTitle("Кого собирать")
                        .setItems(arrayOf("Все клиенты", "Учебный клиент")) { _, _ -> }
                        .show()
                }
                // Refresh rebuilds the screen, so the two cards are recreated, not appended again.
                showButton(R.id.refresh) { show("picking") }
            }
            "order" -> {
                showText(this, R.id.title, "Заказ DEMO-1042")
                showText(this, R.id.summary, "Учебный клиент · собрано 1 из 4")
                // The workspace view receives the first two sample lines as order 1042 and does
                // its own rendering into this layout.
                PickWorkspaceView(this).render(PickOrder(1042, "DEMO-1042", "Учебный клиент", samples.take(2)))
                showText(this, R.id.result, "Сканируйте товар аппаратной кнопкой терминала")
                // Every order action only opens the explanation; no pick is recorded.
                listOf(
                    R.id.accept, R.id.manualQty, R.id.notFound, R.id.pause, R.id.nextOrder,
                ).forEach { showButton(it) { explain() } }
            }
            "login" -> {
                // The tenant line is blanked, so the login preview shows no organisation name.
                showText(this, R.id.tenant, "")
                showText(this, R.id.status, "Вход той же учётной записью, что в кабинете")
                // One lambda for all three buttons below. Each wrapper object receives it, and it
                // opens LoginActivity with signIn set to true.
                val toRealLogin = {
                    startActivity(Intent(this, LoginActivity::class.java).putExtra("signIn", true))
                }
                showButton(R.id.requestCode, RequestCodeToRealLogin(toRealLogin))
                showButton(R.id.verify, VerifyToRealLogin(toRealLogin))
                showButton(R.id.scanQr, ScanQrToRealLogin(toRealLogin))
            }
            "kizduplicate" -> {
                showText(this, R.id.title, "Дубль ЧЗ")
                showText(this, R.id.kd_subtitle, "Копия марки ЧЗ на внешнюю упаковку")
                showText(
                    this, R.id.kd_intro,
                    "Сканируйте полный DataMatrix с физического товара: на внешнюю упаковку печатается та же марка ЧЗ. " +
                        "Клиента выбирать не нужно; остатки и упаковка заказов не меняются.",
                )
                showText(this, R.id.kd_printer_title, "Принтер рабочего места")
                showText(this, R.id.kd_printer_value, "Xprinter · 58×40 · 203 dpi")
                showText(this, R.id.kd_printer_choose, "Выбрать принтер")
                showText(this, R.id.scanState, "Жду скан — копия напечатается сама")
                // Only the hint is set. This branch attaches no text listener to the field, so
                // text typed here reaches no detector.
                findViewById<EditText>(R.id.buffer).hint = "Сканируйте марку ЧЗ"
                showText(
                    this, R.id.result,
                    "Скан марки ЧЗ — и копия печатается сама. Учебные данные, в кабинет ничего не уходит.",
                )
                // Choosing a printer opens the explanation; the printer line above is fixed text.
                showButton(R.id.kd_printer_choose) { explain() }
            }
            "inventory" -> {
                showText(
                    this, R.id.inv_banner,
                    "Инвентаризация — проверка и пересчёт короба. Отсканируйте штрихкод (STR-XXXXXX), " +
                        "пересчитайте, что в нём лежит на самом деле, и введите факт. Дальше выбираете сами: " +
                        "отправить на разбор менеджеру (безопасно, остаток не меняется) " +
                        "или, если у вас есть право, сразу изменить остаток.",
                )
                showText(this, R.id.inv_scan_hint, "Отсканируйте короб — или введите ШК вручную")
                showText(this, R.id.inv_empty_title, "В коробе по системе пусто")
                showText(
                    this, R.id.inv_empty_text,
                    "Сейчас в этом коробе не числится ни одного товара. " +
                        "Если физически что-то лежит — позовите старшего смены, сверять здесь нечего.",
                )
                showText(this, R.id.inv_write_hint, "Изменить остаток сразу может только менеджер")
                showText(
                    this, R.id.inv_disc_banner,
                    "Список только для просмотра. Остаток по этим позициям НЕ менялся — " +
                        "расхождение зафиксировано, разбирает его менеджер отдельно.",
                )
                showText(this, R.id.result, "Отсканируйте короб (STR-XXXXXX)")

                // One box in status stored at E2-17-1-1. bindCard writes its barcode, address and
                // client into the three card views.
                val demoBox = InventoryBox(101, "STR-1000001", "stored", "E2-17-1-1", "Учебный клиент")
                InventoryCards.bindCard(
                    findViewById(R.id.inv_card_bc), findViewById(R.id.inv_card_address),
                    findViewById(R.id.inv_card_client), demoBox,
                )

                // Two lines for the same box and client. The first passes three trailing numbers,
                // while the second passes one and leaves the rest at their defaults.
                val demoLines = listOf(
                    InventoryLine(
                        501, "5100", "Футболка базовая", "TS-101",
                        "4670542090522", 7, "Учебный клиент", 5, 1, 2,
                    ),
                    InventoryLine(
                        502, "5101", "Кроссовки", "SN-204",
                        "2049815964891", 7, "Учебный клиент", 2,
                    ),
                )
                // Starts empty and is handed to bindLines. The loop after it sets text only on the
                // EditText fields bindLines put into the list, in list order: the first gets 4 and
                // any others get 2.
                val demoInputs = mutableListOf<EditText>()
                InventoryCards.bindLines(this, findViewById(R.id.inv_lines), demoLines, demoInputs)
                // Учебный факт: первая строка меньше ожидаемого.
                demoInputs.forEachIndexed { i, field -> field.setText(if (i == 0) "4" else "2") }
                // The write button gets this extra treatment from InventoryCards. Its click is
                // wired to the explanation further down with the other actions.
                InventoryCards.markWriteButton(this, findViewById(R.id.inv_write))

                // The result pane is filled with literal values, not computed from the inputs: a
                // warning icon, false, a title, a message and one line. That line's fact of 4
                // repeats the value typed into the first field.
                InventoryCards.bindResult(
                    this,
                    findViewById(R.id.inv_result_icon),
                    findViewById(R.id.inv_result_title),
                    findViewById(R.id.inv_result_message),
                    findViewById(R.id.inv_result_lines),
                    "⚠", false, "Есть расхождение",
                    "Остаток не изменён. Расхождение записано и передано на разбор менеджеру.",
                    listOf("Футболка базовая: ожидалось 5, факт 4"),
                )

                // A single discrepancy record with one InventoryElsewhere entry for another box. A
                // tap on it opens the explanation.
                InventoryCards.bindDiscrepancies(this, findViewById(R.id.inv_disc_list), listOf(
                    InventoryDiscrepancy(
                        1, "2026-10-10T21:03:00", "STR-1000001", 101,
                        "5100", "Футболка базовая", "TS-101", "4670542090522",
                        "TS-101-V", "123456789",
                        7, 5, 4,
                        "Учебный сотрудник",
                        listOf(
                            InventoryElsewhere("STR-1000002", "E2-18-2-1", 3),
                        ),
                        2,
                    ),
                )) {
                    explain()
                }

                // counters receives the number of demo lines, here 2, and the literals 1 and 2.
                // The loop reads counts[0] to counts[2], so counters must return at least three
                // entries or the lookup throws.
                val counts = InventoryBoard.counters(demoLines.size, 1, 2)
                listOf(
                    findViewById<TextView>(R.id.inv_counter_lines) to findViewById<TextView>(R.id.inv_counter_lines_label),
                    findViewById<TextView>(R.id.inv_counter_defect) to findViewById<TextView>(R.id.inv_counter_defect_label),
                    findViewById<TextView>(R.id.inv_counter_checked) to findViewById<TextView>(R.id.inv_counter_checked_label),
                ).forEachIndexed { i, (value, label) ->
                    value.text = counts[i].value.toString()
                    // Values are shown as plain numbers and labels uppercased, pairing each
                    // counter with the views in list order.
                    label.text = counts[i].label.uppercase()
                }

                // The count, result and discrepancy screens plus the action row are shown together
                // instead of one at a time.
                listOf(
                    R.id.inv_screen_count, R.id.inv_screen_result,
                    R.id.inv_screen_discrepancies, R.id.inv_action_row,
                ).forEach { findViewById<View>(it)?.visibility = View.VISIBLE }
                // Each inventory action, including submit and the direct write, only opens the
                // explanation.
                listOf(
                    R.id.inv_submit, R.id.inv_write, R.id.inv_cancel,
                    R.id.inv_result_again, R.id.inv_discrepancies, R.id.accept,
                ).forEach { showButton(it) { explain() } }
            }
            "packing" -> {
                // One packing view drives the steps, the prompt and the order card below. It
                // starts in state await_marking, with marking built from true and the category
                // label.
                val packingView = PackingView(
                    "0f8a1b2c-1111-2222-3333-444455556666",
                    "tds-demo-1",
                    "await_marking",
                    12,
                    order = PackingOrder(
                        41,
                        "987654",
                        "WB-GI-100200",
                        "Футболка базовая",
                        "TS-101",
                        "SELLER-TS-101",
                        quantity = 1,
                        deadline = PackingDeadline("5 ч 12 мин", "warn"),
                    ),
                    marking = PackingMarking(true, categoryLabel = "Одежда"),
                    print = PackingPrint(1),
                    supplyWarehouse = "Белая дача",
                    supplyBasket = "Пушкино",
                    boxHint = "№17",
                )

                val demoSteps = findViewById<TextView>(R.id.packing_steps)
                // Shows the full step list and the current step label, both from PackingBoard for
                // the same state and marking step, joined with a spaced dot.
                demoSteps.text = PackingBoard.stepList(
                    packingView.state, packingView.markingStep,
                ) + "   ·   " + PackingBoard.stepLabel(
                    packingView.state, packingView.markingStep,
                )
                showText(this, R.id.packing_prompt, PackingBoard.prompt(packingView.state))

                // bindOrder receives every order view separately, together with the whole packing
                // view it reads from.
                PackingCards.bindOrder(
                    this,
                    findViewById(R.id.packing_order),
                    findViewById(R.id.packing_order_num),
                    findViewById(R.id.packing_order_name),
                    findViewById(R.id.packing_order_article),
                    findViewById(R.id.packing_order_seller),
                    findViewById(R.id.packing_order_deadline),
                    findViewById(R.id.packing_order_supply),
                    findViewById(R.id.packing_order_basket),
                    findViewById(R.id.packing_order_box),
                    packingView,
                )
                // The marking card gets a copy in state await_print_result with marking.required
                // false, so it shows a different state from the steps and prompt above. copy
                // builds new objects and leaves packingView itself unchanged.
                PackingCards.bindMarking(
                    findViewById(R.id.packing_marking),
                    findViewById(R.id.packing_marking_hint),
                    findViewById(R.id.packing_mark_open),
                    findViewById(R.id.packing_mark_skip),
                    packingView.copy(
                        stateRaw = "await_print_result",
                        marking = packingView.marking.copy(required = false),
                    ),
                )
                // The label is given as format pdf with a short literal payload. bindLabel decides
                // how the image and pdf views present it.
                PackingCards.bindLabel(
                    findViewById(R.id.packing_label_panel),
                    findViewById(R.id.packing_label_image),
                    findViewById(R.id.packing_label_pdf),
                    PackingLabel("pdf", "JVBERi0xLjQK"),
                )
                // The print block is shown directly, then its status line is set to a fixed
                // message.
                findViewById<View>(R.id.packing_print).visibility = View.VISIBLE
                PackingCards.bindPrintStatus(
                    findViewById(R.id.packing_print_status),
                    "Этикетка готова — проверьте принтер",
                )
                // The same packed order appears here and again as the only history entry below.
                PackingCards.bindPacked(
                    findViewById(R.id.packing_packed),
                    findViewById(R.id.packing_packed_title),
                    findViewById(R.id.packing_packed_meta),
                    PackingPacked("987654", "Футболка базовая", "Белая дача"),
                )
                // Queue counts 42, 7 and 3 are literal samples shown through bindQueue.
                PackingCards.bindQueue(
                    findViewById(R.id.packing_queue),
                    findViewById(R.id.packing_queue_line),
                    findViewById(R.id.packing_queue_meta),
                    PackingQueue(true, "Футболка базовая", "TS-101", counts = PackingQueueCounts(42, 7, 3)),
                )
                // Handover card for a record with its own order number, product and user name. Its
                // take button is wired to the explanation below.
                PackingCards.bindHandover(findViewById(R.id.packing_handover), findViewById(R.id.packing_handover_title), findViewById(R.id.packing_handover_sub), findViewById(R.id.packing_handover_take), PackingHandover("s-old", 9, orderNumber = "987655", productName = "Кроссовки", userName = "Учебный сотрудник"))

                // PackingBoard.counters(7, 5, 9) supplies the values. bindCounters pairs them with
                // the three value and label views in list order.
                PackingCards.bindCounters(listOf(
                    findViewById<TextView>(R.id.packing_counter_packed) to findViewById<TextView>(R.id.packing_counter_packed_label),
                    findViewById<TextView>(R.id.packing_counter_marks) to findViewById<TextView>(R.id.packing_counter_marks_label),
                    findViewById<TextView>(R.id.packing_counter_attempts) to findViewById<TextView>(R.id.packing_counter_attempts_label),
                ), PackingBoard.counters(7, 5, 9))

                PackingCards.bindHistory(
                    this,
                    findViewById(R.id.packing_history_empty),
                    findViewById(R.id.packing_history),
                    listOf(PackingPacked("987654", "Футболка базовая", "Белая дача")),
                )

                showText(this, R.id.result, "Учебные данные · в кабинет ничего не уходит")
                // All packing actions, including the print result buttons and the take-over
                // button, open the explanation only.
                listOf(
                    R.id.accept, R.id.packing_abort, R.id.packing_mark_open,
                    R.id.packing_mark_skip, R.id.packing_print_done,
                    R.id.packing_print_failed, R.id.packing_close_no_label,
                    R.id.packing_packed_again, R.id.packing_handover_take,
                ).forEach { showButton(it) { explain() } }
            }
            "putaway" -> {
                showText(this, R.id.putaway_subtitle, "Сканируйте короб и ячейку — в любом порядке")
                showText(this, R.id.putaway_count_sub, "коробов и паллетов ждут размещения")
                showText(
                    this, R.id.putaway_banner,
                    "Размещение — это когда короб только приняли и он ещё нигде не стоит.\n" +
                        "Сканируйте: короб (STR-XXXXXX) или ячейку (ШК / адрес) — что угодно первым. " +
                        "Второй скан другого типа сразу разместит короб.",
                )
                showText(
                    this, R.id.putaway_manual_hint,
                    "Приняли товар по количеству — коробов нет? " +
                        "Разложите его через «Раскладку по ячейкам».",
                )
                showText(this, R.id.putaway_history_title, "Последние размещения".uppercase())
                showText(this, R.id.result, "Отсканируйте короб или ячейку — что угодно первым")
                // The badge text is a literal, not a count of the pallets built below.
                showText(this, R.id.putaway_count_badge, "3 шт")

                // Two pallets from the same receiving. The two numbers before each item list agree
                // with that list's line count and unit sum: 2 lines with 3 + 1 = 4 units, then 1
                // line with 2 units. The second pallet also passes true and a later buffered time.
                val demoPallets = listOf(
                    PutawayPallet(101, "STR-1000001", 104, "Приёмка #104", 7, "Учебный клиент",
                        2, 4, listOf(
                            PutawayItem("5100", "Футболка базовая", "TS-101", "4670542090522", quantity = 3,
                                size = "M", color = "Чёрный"),
                            PutawayItem("5101", "Кроссовки", "SN-204", "2049815964891", quantity = 1,
                                size = "42", color = "Белый"),
                        ), bufferedSince = "2026-10-10T09:12:00"),
                    PutawayPallet(102, "STR-1000002", 104, "Приёмка #104", 7, "Учебный клиент",
                        1, 2, listOf(
                            PutawayItem("5102", "Набор полотенец", "TW-302", "DEMO-003", quantity = 2),
                        ), true, "2026-10-10T09:40:00"),
                )
                // CELL is shown as the active mode; tapping either mode button opens the
                // explanation.
                PutawayCards.bindMode(
                    this, findViewById(R.id.putaway_mode_cell), findViewById(R.id.putaway_mode_packing), PutawayMode.CELL,
                )
                // bufferSummary over the two pallets and 2 supplies the three counters, bound to
                // the value and label views in list order.
                PutawayCards.bindCounters(listOf(
                    findViewById<TextView>(R.id.putaway_counter_boxes) to findViewById<TextView>(R.id.putaway_counter_boxes_label),
                    findViewById<TextView>(R.id.putaway_counter_qty) to findViewById<TextView>(R.id.putaway_counter_qty_label),
                    findViewById<TextView>(R.id.putaway_counter_placed) to findViewById<TextView>(R.id.putaway_counter_placed_label),
                ), PutawayBoard.bufferSummary(demoPallets, 2))

                // The pending card shows the first pallet as a BOX scan. It passes two empty
                // strings, false, and a cell summary for E2-17-1-1 with 1 and one client count.
                PutawayCards.bindPending(
                    this,
                    findViewById(R.id.putaway_pending_card),
                    findViewById(R.id.putaway_pending_badge),
                    findViewById(R.id.putaway_pending_title),
                    findViewById(R.id.putaway_pending_client),
                    findViewById(R.id.putaway_pending_counters),
                    findViewById(R.id.putaway_pending_items),
                    findViewById(R.id.putaway_pending_inside),
                    findViewById(R.id.putaway_pending_warn),
                    findViewById(R.id.putaway_pending_hint),
                    PutawayPending.BOX,
                    demoPallets[0],
                    "",
                    "",
                    false,
                    PutawayCellSummary(
                        true, "E2-17-1-1", 1,
                        listOf(PutawayClientCount("Учебный клиент", 1)),
                    ),
                )

                val demoList = findViewById<LinearLayout>(R.id.putaway_list)
                demoPallets.forEach {
                    // The current time is read for each card and passed with its pallet. A tap on
                    // a card opens the explanation.
                    demoList.addView(PutawayCards.palletCard(this, it, System.currentTimeMillis()) { explain() })
                }

                // Two entries: one to a cell with a client and true, one to packing with an empty
                // client and that flag left at its default.
                PutawayCards.bindHistory(this, findViewById(R.id.putaway_history_empty), findViewById(R.id.putaway_history), listOf(
                    PutawayHistoryEntry("STR-1000004", "E2-17-1-1", "Учебный клиент", true, "2026-10-10T09:55:00"),
                    PutawayHistoryEntry("STR-1000003", "Упаковка", "", at = "2026-10-10T09:50:00"),
                ))

                // The reset, accept and mode buttons all share the explanation action.
                showButton(R.id.putaway_pending_reset) { explain() }
                showButton(R.id.accept) { explain() }
                showButton(R.id.putaway_mode_cell) { explain() }
                showButton(R.id.putaway_mode_packing) { explain() }
            }
            "placementitems" -> {
                showText(this, R.id.pi_title, "Раскладка по ячейкам")
                showText(
                    this, R.id.pi_sub,
                    "Раскладывайте штучный товар из коробок в маленькие ячейки. Сканируйте товар → ячейку → количество.",
                )
                // The prompt comes from stepHint(true, true).
                showText(this, R.id.pi_prompt, PlacementItemsBoard.stepHint(true, true))
                showText(this, R.id.pi_empty_title, "Раскладка штучного товара по ячейкам")
                showText(this, R.id.pi_empty_note, "Система сама определит: это товар или ячейка.")
                showText(this, R.id.pi_manual_label, "Шаг 2. Адрес ячейки")
                showText(this, R.id.pi_existing_label, "Уже лежит:")
                showText(this, R.id.pi_suggested_label, "Свободные ячейки:")
                showText(this, R.id.pi_chips_hint, "Листайте →")
                showText(this, R.id.pi_prefill_hint, "Ячейка уже подставлена — можно изменить")
                showText(this, R.id.pi_cell_search_label, "Найти ячейку по адресу")
                // cellSearchNote receives 3, while the search list below holds two chips.
                showText(this, R.id.pi_cell_search_note, PlacementItemsBoard.cellSearchNote(3))
                showText(this, R.id.pi_log_title, "Последние операции")
                showText(
                    this, R.id.pi_escalate_hint,
                    "Если штрихкод не считывается или не понятно куда положить — нажмите «Не могу», менеджер подойдёт.",
                )
                showText(this, R.id.pi_qty_title, "Разместить в")
                showText(this, R.id.pi_qty_cell, "E2-17-1-1")
                showText(this, R.id.pi_qty_label, "или указать количество:")
                showText(this, R.id.pi_product_name, "Футболка базовая")
                showText(this, R.id.pi_product_bc, "4670542090522")
                showText(this, R.id.pi_product_meta, PlacementItemsCards.productMeta("TS-101", 1.2))
                // The number 18 appears in the unplaced line, the all button and the prefilled
                // quantity. These are separate literals that must change together.
                showText(this, R.id.pi_unplaced, PlacementItemsBoard.unplaced(18))
                // Showcase 15 with 4 in orders leaves 11, the three numbers passed to
                // PlacementShowcase; the note repeats 15 and 4 as text.
                showText(
                    this, R.id.pi_showcase_text,
                    PlacementItemsBoard.showcaseText(PlacementShowcase(15, 4, 11, note = "На витрине ФБС 15 шт, из них в заказах 4")),
                )
                showText(this, R.id.pi_all_btn, PlacementItemsBoard.allButton(18))
                showText(this, R.id.pi_qty_input, "18")
                showText(this, R.id.pi_place_btn, "РАЗМЕСТИТЬ")

                // Existing-stock chips: cell 17 with quantity 12 and reserved 2, and cell 18 with
                // 6. They are built with true where the suggestion chips pass false.
                findViewById<LinearLayout>(R.id.pi_existing_list).apply {
                    removeAllViews()
                    listOf(
                        PlacementCell(17, "E2-17-1-1", quantity = 12, reserved = 2, stockId = 501),
                        PlacementCell(18, "E2-17-1-2", quantity = 6),
                    ).forEach { cell ->
                        addView(PlacementItemsCards.locationChip(this@DesignPreviewActivity, cell, true, false) { explain() })
                    }
                }
                // Each suggested address is wrapped in a PlacementCell with the same id, 21. Chip
                // taps open the explanation.
                findViewById<LinearLayout>(R.id.pi_suggested_list).apply {
                    removeAllViews()
                    listOf("ФИ-1-1-1", "ФИ-1-1-2", "ФИ-2-1-1").forEach { location ->
                        addView(PlacementItemsCards.locationChip(this@DesignPreviewActivity, PlacementCell(21, location), false, false) { explain() })
                    }
                }
                // LayoutParams(-1, -2) is MATCH_PARENT width and WRAP_CONTENT height, so each
                // search chip spans the list's full width.
                findViewById<LinearLayout>(R.id.pi_cell_search_list).apply {
                    removeAllViews()
                    listOf("ФИ-1-1-1", "ФИ-1-1-2").forEach { location ->
                        addView(PlacementItemsCards.locationChip(this@DesignPreviewActivity, PlacementCell(21, location), false, false) { explain() }, LinearLayout.LayoutParams(-1, -2))
                    }
                }
                findViewById<LinearLayout>(R.id.pi_log_list).apply {
                    removeAllViews()
                    // The first entry's note works out 12 units × 1.2 l = 14.4 l, matching the 1.2
                    // passed to productMeta above. The second entry has no note.
                    addView(PlacementItemsCards.logRow(this@DesignPreviewActivity, PlacementLogEntry("10:42", "E2-17-1-1", "Футболка базовая", 12, "Хранение: 12 x 1.2 л/шт = 14.4 л")))
                    addView(PlacementItemsCards.logRow(this@DesignPreviewActivity, PlacementLogEntry("10:39", "ФИ-1-1-2", "Кроссовки", 2)))
                }

                // Все шаги раскладки видны одновременно.
                listOf(
                    R.id.pi_work, R.id.pi_product_card, R.id.pi_unplaced, R.id.pi_showcase,
                    R.id.pi_existing_section, R.id.pi_suggested_section, R.id.pi_cell_search_section,
                    R.id.pi_cell_search_note, R.id.pi_qty_section, R.id.pi_log_section, R.id.pi_prefill_hint,
                ).forEach { findViewById<View>(it)?.visibility = View.VISIBLE }
                // The empty state is hidden because every work step above is shown.
                findViewById<View>(R.id.pi_empty).visibility = View.GONE

                // Quantity steppers, the place button, help and escalation all open the
                // explanation only.
                listOf(
                    R.id.pi_all_btn, R.id.pi_place_btn, R.id.pi_qty_minus10, R.id.pi_qty_minus1,
                    R.id.pi_qty_plus1, R.id.pi_qty_plus10, R.id.pi_product_clear, R.id.pi_showcase_btn,
                    R.id.pi_help_btn, R.id.pi_escalate_btn, R.id.accept,
                ).forEach { showButton(it) { explain() } }
            }
            "move" -> {
                showText(
                    this, R.id.move_banner,
                    "Перемещение — это когда короб УЖЕ лежит в ячейке, а надо перенести его в другую.\n" +
                        "Отсканируйте штрихкод короба или паллеты (STR-XXXXXX) — увидите, в какой ячейке " +
                        "он сейчас, и переставите в новую.\n" +
                        "Короб только приняли и он пока нигде не стоит? Это «Размещение» — соседний пункт " +
                        "меню «Склад».",
                )
                showText(
                    this, R.id.move_choice_banner,
                    "Весь короб переезжает целиком, или из него нужно только часть товара, по разным местам? Выберите ниже.",
                )
                showText(this, R.id.move_scan_hint, "Отсканируйте короб или паллету — или введите ШК вручную")
                showText(this, R.id.move_history_title, "Последние перемещения".uppercase())
                showText(this, R.id.result, "Отсканируйте короб или паллету (STR-XXXXXX)")

                // One box at cell 17 with two items of 3 and 1 units. It feeds the card, steps,
                // item rows, picker and counters below.
                val demoPlace = MovePlace(
                    101, "STR-1000001", 17, "E2-17-1-1", 7, "Учебный клиент",
                    items = listOf(
                        MoveItem("5100", "Футболка базовая", "TS-101", "4670542090522", quantity = 3, size = "M", color = "Чёрный"),
                        MoveItem("5101", "Кроссовки", "SN-204", "2049815964891", quantity = 1, size = "42", color = "Белый"),
                    ),
                )
                // The two choice buttons differ in their final flag: false for the whole-box move
                // and true for item-by-item placement.
                MoveCards.bindActionButton(this, findViewById(R.id.move_button_whole),
                    "Переместить",
                    "Весь короб — в другое место", false)
                MoveCards.bindActionButton(this, findViewById(R.id.move_button_items),
                    "Разложить товары по ячейкам",
                    "По одному товару — в разные ячейки или короба", true)
                MoveCards.bindCard(
                    this,
                    findViewById(R.id.move_card_bc),
                    findViewById(R.id.move_card_address),
                    findViewById(R.id.move_card_client),
                    findViewById(R.id.move_card_counters),
                    demoPlace,
                )
                // bindSteps gets the box with false, null and 0.
                MoveCards.bindSteps(
                    this, findViewById(R.id.move_step1), findViewById(R.id.move_step2),
                    demoPlace, false, null, 0,
                )
                val demoPicker = findViewById<LinearLayout>(R.id.move_item_list)
                val demoLines = findViewById<LinearLayout>(R.id.move_card_items)
                // Item rows go into the card list. The picker below gets the same items with the
                // first one preselected.
                for (item in demoPlace.items) {
                    demoLines.addView(MoveCards.itemRow(this, item, null, null))
                }
                // The picker callback ignores the chosen item and only opens the explanation.
                MoveCards.bindItemPicker(
                    this, demoPicker, demoPlace.items, demoPlace.items[0],
                ) { _ -> explain() }
                showText(this, R.id.move_item_route, "Из " + demoPlace.barcode)
                showText(this, R.id.move_item_progress, MoveBoard.progressLine(1))
                // qtyLabel(3) takes the first item's quantity of 3 as a literal, not from
                // demoPlace.
                showText(this, R.id.move_qty_label, MoveBoard.qtyLabel(3))
                showText(this, R.id.move_item_confirm, MoveBoard.confirmLabel(false))
                // counters(2, 3, 2), where the last value is demoPlace.items.size.
                MoveCards.bindCounters(listOf(
                    findViewById<TextView>(R.id.move_counter_moved) to findViewById<TextView>(R.id.move_counter_moved_label),
                    findViewById<TextView>(R.id.move_counter_items) to findViewById<TextView>(R.id.move_counter_items_label),
                    findViewById<TextView>(R.id.move_counter_in_box) to findViewById<TextView>(R.id.move_counter_in_box_label),
                ), MoveBoard.counters(2, 3, demoPlace.items.size))
                // The success block shows the same whole-box move that opens the history list
                // below.
                MoveCards.bindSuccess(
                    this,
                    findViewById(R.id.move_success_icon),
                    findViewById(R.id.move_success_title),
                    findViewById(R.id.move_success_headline),
                    findViewById(R.id.move_success_route),
                    MoveHistoryEntry(
                        MoveKind.WHOLE_BOX, "STR-1000004",
                        "E2-17-1-2", "E2-17-1-1", at = "2026-10-10T10:05:00",
                    ),
                )
                MoveCards.bindHistory(
                    this, findViewById(R.id.move_history_empty), findViewById(R.id.move_history),
                    listOf(
                        MoveHistoryEntry(MoveKind.WHOLE_BOX, "STR-1000004", "E2-17-1-2", "E2-17-1-1", at = "2026-10-10T10:05:00"),
                        MoveHistoryEntry(MoveKind.ITEM_TO_CELL, "STR-1000001", "E2-17-1-1", "E2-18-2-1", 3, "Футболка базовая", "2026-10-10T10:02:00"),
                    ),
                )
                // Card, choice, target, item, success and quantity blocks are all shown together.
                listOf(
                    R.id.move_screen_card, R.id.move_screen_choice, R.id.move_screen_target,
                    R.id.move_screen_item, R.id.move_screen_success, R.id.move_qty_block,
                ).forEach { findViewById<View>(it)?.visibility = View.VISIBLE }
                // Every move action opens the explanation; none changes demoPlace.
                showButton(R.id.move_button_whole) { explain() }
                showButton(R.id.move_button_items) { explain() }
                showButton(R.id.move_item_confirm) { explain() }
                showButton(R.id.move_item_finish) { explain() }
                showButton(R.id.move_success_again) { explain() }
                showButton(R.id.move_cancel) { explain() }
                showButton(R.id.accept) { explain() }
            }
            "scanner" -> {
                showText(this, R.id.ts_title, "Проверка сканера Честного знака")
                showText(this, R.id.ts_lead, "Проверьте камеру телефона или сканер до сборки настоящего заказа.")
                showText(this, R.id.ts_field_label, "Поле готово — сканируйте Data Matrix")
                showText(this, R.id.ts_help_q, "Что делать, если GS отсутствует?")
                showText(
                    this, R.id.ts_help_a,
                    "В инструкции сканера найдите Transmit FNC1, GS separator, " +
                        "ASCII 29, Control Character или Ctrl+]. Не выполняйте заводской сброс, пока не " +
                        "сохранена текущая конфигурация.",
                )
                showText(this, R.id.ts_camera_title, "Камера телефона")
                showText(
                    this, R.id.ts_camera_state,
                    "Распознавание кодов камерой в этой сборке ТСД не подключено: " +
                        "сборка собирается без сторонних библиотек, а системного распознавания штрихкодов в Android нет. " +
                        "Коды принимает сканер — проверка читает тот же код и ничего не отправляет на сервер.",
                )
                showText(
                    this, R.id.ts_privacy,
                    "🔒 Код проверяется только на этом устройстве, не показывается и не отправляется на сервер. " +
                        "После проверки поле очищается.",
                )
                showText(this, R.id.result, "Код показывается здесь. Товары и остатки не меняются.")

                val buffer = findViewById<EditText>(R.id.buffer)
                // The detector gets a HandlerScheduler and a callback that writes the accepted
                // code into the result field.
                val burst = ScanBurstDetector(HandlerScheduler()) { code ->
                    runOnUiThread {
                        showText(this, R.id.result, "Скан принят: $code")
                    }
                }
                // Stored so that leaving this screen or destroying the activity also destroys this
                // detector.
                detector = burst
                // Поле ввода передаёт каждое изменение детектору серии нажатий.
                buffer.addTextChangedListener(object : TextWatcher {
                    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

                    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

                    // Each change passes the whole current field text. A null Editable becomes an
                    // empty string.
                    override fun afterTextChanged(s: Editable?) {
                        burst.onInput(s?.toString().orEmpty())
                    }
                })
                // The field is cleared and the detector reset, then the demo code is typed one
                // character at a time at scanner speed, so the detector sees a real burst.
                showButton(R.id.emulateScan, DemoScanTyper(buffer, burst))
                showText(this, R.id.loadSamples, "Выбрать учебный штрихкод")
                // Choosing a sample replaces the field text with that barcode, which fires
                // afterTextChanged once with the whole code. All three samples are offered,
                // DEMO-003 included.
                showButton(R.id.loadSamples) {
                    val codes = samples.map { it.barcode }
                    AlertDialog.Builder(this)
                        .setItems(codes.toTypedArray()) { _, index -> buffer.setText(codes[index]) }
                        .show()
                }
                // Clearing and checking are handled by ClearField and DemoScanCheck, each given
                // the field and this activity.
                showButton(R.id.clearBuffer, ClearField(buffer, this))
                showButton(R.id.analyze, DemoScanCheck(buffer, this))
            }
            "session" -> {
                showText(this, R.id.title, "Приёмка #104")
                showText(this, R.id.result, "Отсканируйте товар или паллет")
                showText(this, R.id.queue, "Подтверждено: 0 · ждут: 0")
                // The journal is filled with two scans, one unit of 5101 and then three of 5100.
                // It supplies the totals, last scan, accepted count and feed below.
                val demoJournal = ReceivingCard.Journal()
                demoJournal.add(
                    ReceivingCard.Scan(
                        "5101", "Кроссовки", "2049815964891",
                        listOf("4625010283425"), qty = 1, currentScanCount = 1,
                    ),
                    1,
                )
                demoJournal.add(
                    ReceivingCard.Scan(
                        "5100", "Футболка базовая", "4670542090522",
                        listOf("2049815964891"), qty = 3, currentScanCount = 3,
                    ),
                    3,
                )

                // The pallet plate and the step card below both use the same STR barcode and cell.
                ReceivingScanCard.bindPallet(
                    this,
                    findViewById(R.id.receiving_pallet_plate),
                    findViewById(R.id.receiving_pallet_bc),
                    findViewById(R.id.receiving_pallet_loc),
                    findViewById(R.id.receiving_pallet_hint),
                    "STR-1000001",
                    "E2-17-1-1",
                )

                ReceivingScanCard.bindSteps(
                    this,
                    findViewById(R.id.receiving_steps_card),
                    findViewById(R.id.receiving_steps_title),
                    findViewById(R.id.receiving_steps),
                    findViewById(R.id.receiving_scanner_live),
                    "STR-1000001",
                    "E2-17-1-1",
                )

                // Totals come from the journal, not from literals, so they follow the two scans
                // added above.
                ReceivingScanCard.bindCounters(
                    findViewById(R.id.receiving_counter_total),
                    findViewById(R.id.receiving_counter_total_label),
                    findViewById(R.id.receiving_counter_unique),
                    findViewById(R.id.receiving_counter_unique_label),
                    demoJournal.total(),
                    demoJournal.uniqueCount(),
                )

                // last() can be null for an empty journal. The expected count 3 and acceptedFor
                // are passed only when a scan exists; otherwise null and 0 are passed.
                val demoLastScan = demoJournal.last()
                ReceivingScanCard.bindLastScan(
                    this,
                    findViewById(R.id.receiving_last_empty),
                    findViewById(R.id.receiving_last_body),
                    findViewById(R.id.receiving_last_photo),
                    findViewById(R.id.receiving_last_name),
                    findViewById(R.id.receiving_last_barcode),
                    findViewById(R.id.receiving_last_other),
                    findViewById(R.id.receiving_last_expected),
                    findViewById(R.id.receiving_last_accepted),
                    findViewById(R.id.receiving_last_delta),
                    demoLastScan,
                    if (demoLastScan != null) 3 else null,
                    if (demoLastScan != null) {
                        demoJournal.acceptedFor(demoLastScan.key)
                    } else {
                        0
                    },
                    null,
                    null,
                )

                // The feed is built from the journal's own list; both trailing arguments are null.
                ReceivingScanCard.bindFeed(
                    this,
                    findViewById(R.id.receiving_feed_title),
                    findViewById(R.id.receiving_feed_empty),
                    findViewById(R.id.receiving_feed),
                    demoJournal.feed(),
                    null,
                    null,
                )

                // These buttons only change the quantity text and give the scan field its focus back; it starts at 1.
                listOf(R.id.qtyOne to 1, R.id.qtyFive to 5, R.id.qtyTen to 10).forEach { (id, qty) ->
                    showButton(id, QtyUpdate(qty, this))
                }
                // Starting quantity text. The three quantity buttons above overwrite it when
                // tapped.
                showText(this, R.id.qty, "1")

                ReceivingScreenCards.bindPalletChange(findViewById(R.id.receiving_pallet_change))
                // Three boxes, one each in status closed, open and placed.
                val demoBoxes = listOf(
                    ReceivingScreen.Box(1, "STR-1000001", 12, "closed"),
                    ReceivingScreen.Box(2, "STR-1000002", 7, "open"),
                    ReceivingScreen.Box(3, "STR-1000003", 4, "placed"),
                )
                // Each tap builds new dialog content, fills it with the boxes and 2, and shows it.
                // Box clicks go to BoxClickExplain.
                showButton(R.id.receiving_boxes_button) {
                    val content = ReceivingScreenCards.boxesContent(this)
                    ReceivingScreenCards.fillBoxes(this, content, demoBoxes, 2, BoxClickExplain(this))
                    ReceivingScreenCards.boxesDialog(this, content).show()
                }
                // The finish view replaces the work area in place. Its back button calls
                // show("session"), which reinflates the layout and so restores the panels that
                // showReceivingFinish hides.
                showButton(R.id.finish) { showReceivingFinish() }
                showButton(R.id.receiving_finish_back) { show("session") }
                // Accept, flush and close-pallet open the explanation; flush stays hidden from the
                // start of show.
                listOf(
                    R.id.accept, R.id.flush, R.id.closePallet,
                ).forEach { showButton(it) { explain() } }
            }
        }
    }

    companion object {
        /**
         * Takes the activity explicitly. A view missing from the current layout is skipped through
         * the safe call.
         */
        fun showText(activity: DesignPreviewActivity, id: Int, value: String) { activity.findViewById<TextView>(id)?.text = value }

        // Explains that the preview runs on demo data
        fun showExplain(activity: DesignPreviewActivity) {
            // The positive button has a null listener, so tapping it only dismisses the dialog.
            AlertDialog.Builder(activity).setTitle("Пример интерфейса")
                .setMessage("Учебные данные. Для работы с товарами откройте свой кабинет.")
                .setPositiveButton("Понятно", null).show()
        }
    }

    /**
     * Sets the click listener on the button, replacing any earlier one. An id the layout lacks is
     * ignored.
     */
    private fun showButton(id: Int, action: () -> Unit) { findViewById<Button>(id)?.setOnClickListener { action() } }

    /**
     * Short form used by every placeholder action in show.
     */
    private fun explain() = showExplain(this)

    private fun showReceivingFinish() {
        // All numbers are literals. In each discrepancy the last value equals the second-to-last
        // minus the one before it: 1 − 2 = −1 for the shortage and 3 − 1 = 2 for the surplus.
        ReceivingScreenCards.bindFinish(
            this,
            findViewById<TextView>(R.id.receiving_finish_title),
            findViewById<TextView>(R.id.receiving_finish_note),
            findViewById<LinearLayout>(R.id.receiving_finish_tiles),
            findViewById<LinearLayout>(R.id.receiving_finish_discrepancies),
            findViewById<Button>(R.id.receiving_finish_back),
            ReceivingScreen.Finish(
                "receiving",
                24,
                6,
                2,
                2,
                26,
                24,
                listOf(
                    ReceivingScreen.Discrepancy("Кроссовки", "SN-204", "4625010283425", "shortage", 2, 1, -1),
                    ReceivingScreen.Discrepancy("Набор полотенец", "TW-302", "DEMO-003", "surplus", 1, 3, 2),
                ),
            ),
        )
        // Hiding work and bottom leaves only the finish card. Nothing in this method undoes that,
        // so coming back depends on show("session").
        findViewById<View>(R.id.receiving_work).visibility = View.GONE
        findViewById<View>(R.id.receiving_bottom).visibility = View.GONE
        findViewById<View>(R.id.receiving_finish_card).visibility = View.VISIBLE
    }

    override fun onBackPressed() {
        // On any screen but home, the back key returns to home instead of closing the activity.
        if (screen == "home") super.onBackPressed() else show("home")
    }

    /**
     * Destroys a live scanner detector before the activity goes away. On every other screen the
     * field is null and the call does nothing.
     */
    override fun onDestroy() { detector?.destroy(); super.onDestroy() }
}
