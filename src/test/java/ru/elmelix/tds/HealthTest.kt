package ru.elmelix.tds

import android.app.AlertDialog
import android.content.Context
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import com.google.gson.JsonObject
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

class HealthTest : AppTest() {
    /**
     * The sign-in used for manager actions; open otherwise signs in with STOREKEEPER_EMAIL.
     */
    private val managerEmail = "maria@acme.example"
    /**
     * Calling reopen before open throws UninitializedPropertyAccessException.
     */
    private lateinit var home: HomeActivity

    private fun open(email: String = STOREKEEPER_EMAIL): HealthActivity {
        home = signIn(email)
        return reopen()
    }

    private fun reopen(): HealthActivity {
        click(home, R.id.health)
        // The cast fails if the health button started some other activity.
        return next(home) as HealthActivity
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Collects in depth-first, pre-order traversal, so the list follows layout order; tests rely
     * on this when they index fields, destructure them or take the first button.
     */
    private fun <T : View> views(root: View, type: Class<T>): List<T> = buildList {
        fun walk(v: View) {
            if (type.isInstance(v)) add(type.cast(v)!!)
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(root)
    }

    /** The showing dialog titled [title], once background work has put it up. */
    private fun dialog(title: String): AlertDialog {
        waitFor("dialog \"$title\"") {
            // A missing dialog or a different title gives false, so the wait keeps polling until
            // background work shows the right one.
            ShadowAlertDialog.getLatestAlertDialog()?.let { it.isShowing && shadowOf(it).title?.toString() == title } == true
        }
        return ShadowAlertDialog.getLatestAlertDialog()
    }

    private fun positive(d: AlertDialog) {
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
    }

    private fun chooseItem(d: AlertDialog, label: String) {
        shadowOf(d).clickOnItem(shadowOf(d).items.indexOfFirst { it.toString() == label })
        idle()
    }

    /** The client dialog (other than [before]) once it shows. */
    private fun clientDialog(before: AlertDialog? = null): AlertDialog {
        waitFor("client dialog") {
            ShadowAlertDialog.getLatestAlertDialog()?.let {
                // The list view tells the client dialog apart from other dialogs, and the identity
                // check skips the dialog that was already showing before.
                it !== before && it.isShowing && views(it.window!!.decorView, ListView::class.java).isNotEmpty()
            } == true
        }
        return ShadowAlertDialog.getLatestAlertDialog()
    }

    /**
     * single throws if the dialog holds no list or more than one.
     */
    private fun clientList(d: AlertDialog = clientDialog()) = views(d.window!!.decorView, ListView::class.java).single()

    private fun names(list: ListView) = (0 until list.adapter.count).map { list.adapter.getItem(it).toString() }

    private fun chooseClient(name: String) {
        val list = clientList()
        val position = names(list).indexOf(name)
        // performItemClick needs a row view, so the adapter builds one for that position.
        list.performItemClick(list.adapter.getView(position, null, list), position, position.toLong())
        idle()
    }

    private fun press(screen: HealthActivity, text: String) {
        // The timeout message includes the screen text, and rows are matched by prefix because
        // their labels carry extra detail.
        waitFor("button \"$text\": ${screenText(screen)}") { views(screen.window.decorView, Button::class.java).any { it.text.startsWith(text) } }
        views(screen.window.decorView, Button::class.java).first { it.text.startsWith(text) }.performClick()
        idle()
    }

    /** A hardware scanner: the code arrives in one burst and is sent when the burst settles. */
    private fun scan(screen: HealthActivity, code: String) {
        type(screen, R.id.buffer, code)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
    }

    private fun problem(id: String): JsonObject =
        standIn.tenant(CABINET).getAsJsonArray("healthProblems").map { it.asJsonObject }.first { it.get("id").asString == id }

    private fun tasks(problemId: String): List<JsonObject> =
        standIn.tenant(CABINET).getAsJsonArray("healthTasks").map { it.asJsonObject }.filter { it.get("problemId").asString == problemId }

    /** Opens client 1 as the manager, the problem whose row starts with [row], and the action [action]. */
    private fun managerAction(row: String, action: String): HealthActivity {
        val screen = open(managerEmail)
        chooseClient("ИП Петров")
        return act(screen, row, action)
    }

    /** On [screen], opens the problem whose row starts with [row] and its manager action [action]. */
    private fun act(screen: HealthActivity, row: String, action: String): HealthActivity {
        press(screen, row)
        press(screen, "Действия менеджера")
        // Reading items can throw for a dialog without a list; runCatching turns that into not yet
        // ready.
        waitFor("manager actions") { ShadowAlertDialog.getLatestAlertDialog()?.let { it.isShowing && runCatching { shadowOf(it).items }.getOrNull() != null } == true }
        chooseItem(ShadowAlertDialog.getLatestAlertDialog(), action)
        return screen
    }

    @Test
    fun choosesAClientWithPagingAndSearchAndSeesItsRegistry() {
        val tenant = standIn.tenant(CABINET)
        // Adds 105 clients, ids 1001 to 1105, each with one open problem, so the list exceeds one
        // 100-row page.
        for (id in 1001..1105) {
            tenant.getAsJsonArray("clients").add(JsonObject().apply { addProperty("id", id); addProperty("name", "Клиент $id") })
            tenant.getAsJsonArray("healthProblems").add(JsonObject().apply {
                addProperty("id", "hp-x$id"); addProperty("clientId", id); addProperty("stockId", 13101)
                addProperty("kind", "shortage"); addProperty("title", "Проверка"); addProperty("status", "open")
            })
        }
        val screen = open()
        val first = clientDialog()
        assertEquals(100, clientList(first).adapter.count)
        // The neutral button moves to the next page, whose last eight names are clients 1098 to
        // 1105.
        first.getButton(AlertDialog.BUTTON_NEUTRAL).performClick()
        idle()
        val second = clientDialog(first)
        assertEquals((1098..1105).map { "Клиент $it" }, names(clientList(second)))
        second.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        // After cancelling, the client dialog is opened again from the screen's own button.
        press(screen, "Выбрать клиента")
        val again = clientDialog(second)
        // The lowercase query matches a name that starts with a capital, and only that one client
        // remains.
        views(again.window!!.decorView, EditText::class.java).single().setText("север")
        assertEquals(listOf("ООО «Север Трейд»"), names(clientList(again)))
        chooseClient("ООО «Север Трейд»")
        waitForText(screen, "Перчатки рабочие · BOX-000004 · B-01-01")
        waitForText(screen, "Задание 503: BOX-000004 → B-01-01")
        // The first button on the screen shows the client that was chosen.
        assertEquals("ООО «Север Трейд»", views(screen.window.decorView, Button::class.java).first().text.toString())
    }

    @Test
    fun aScannedBoxOpensItsProblemWithTheStockLocationsOfItsProduct() {
        val screen = open()
        chooseClient("ИП Петров")
        waitForText(screen, "Сканируйте короб или товар")
        // A box code opens that box's problem directly, without a choice dialog.
        scan(screen, "STR-100002")
        waitForText(screen, "В коробе нашли 2 шт сверх учёта")
        press(screen, "Остатки этого товара")
        waitForText(screen, "Остатки по учёту; наличие проверьте физически")
        // In the expected row, available 2 agrees with 3 less reserve 1 less 0 under check.
        waitForText(screen, "STR-100002 · A-02-01\nФБС 3; резерв 1; на проверке 0; доступно 2")
        waitForText(screen, "STR-100001 · A-01-02\nФБС 6;")
        // A storekeeper sign-in does not get the manager actions button.
        assertFalse(screenText(screen).contains("Действия менеджера"))
    }

    @Test
    fun aProductScanOfSeveralProblemsAsksWhichAndAnUnknownCodeSaysNone() {
        val screen = open()
        chooseClient("ИП Петров")
        waitForText(screen, "Сканируйте короб или товар")
        // An unknown code leaves a message; a product code that matches several problems asks
        // which box is meant.
        scan(screen, "NO-SUCH-CODE")
        waitForText(screen, "Проблема для этого штрихкода не найдена")
        scan(screen, "4601234567893")
        chooseItem(dialog("Уточните товар и короб"), "Футболка белая · STR-100002 · A-02-01")
        waitForText(screen, "В коробе нашли 2 шт сверх учёта")
    }

    @Test
    fun claimsAnAssignedTaskWalksItsStepsAndConfirmsCompletion() {
        val screen = open()
        chooseClient("ИП Петров")
        press(screen, "Задание 501: STR-100001 → A-01-02")
        press(screen, "Взять назначенное задание")
        waitForText(screen, "Отсканируйте короб STR-100001")
        // Claiming records claimedBy 7 on the task before any scanning.
        assertEquals(7, tasks("hp-2").single().get("claimedBy").asInt)
        // A cell scanned before its box is rejected; the steps are box first, then cell.
        scan(screen, "CELL-A-01-02")
        waitForText(screen, "Не тот штрихкод. Отсканируйте короб STR-100001")
        scan(screen, "STR-100001")
        waitForText(screen, "Отсканируйте ячейку CELL-A-01-02")
        scan(screen, "CELL-A-01-02")
        positive(dialog("Фактически выполнено?"))
        waitFor("task done") { tasks("hp-2").single().get("state").asString == "done" }
        val task = tasks("hp-2").single()
        // The completion proof holds the two codes scanned at the source and target steps.
        assertEquals("STR-100001", task.getAsJsonObject("proof").get("source").asString)
        assertEquals("CELL-A-01-02", task.getAsJsonObject("proof").get("target").asString)
        waitFor("problem resolved") { problem("hp-2").get("status").asString == "resolved" }
        waitForText(screen, "Сканируйте короб или товар")
        // The finished task's row is gone from the screen.
        assertFalse(screenText(screen).contains("Задание 501"))
    }

    @Test
    fun aConfirmationThatFailedIsKeptAndResentWhenTheScreenReturns() {
        val screen = open()
        chooseClient("ООО «Ромашка»")
        press(screen, "Задание 502")
        press(screen, "Взять назначенное задание")
        waitForText(screen, "Отсканируйте короб STR-100004")
        scan(screen, "STR-100004")
        scan(screen, "CELL-A-01-01")
        standIn.tenant(CABINET).addProperty("healthResolveDown", true)
        try {
            positive(dialog("Фактически выполнено?"))
            waitForText(screen, "Сервис разбора проблем временно недоступен")
        } finally {
            standIn.tenant(CABINET).addProperty("healthResolveDown", false)
        }
        // The failed confirmation left the task in progress.
        assertEquals("in_progress", tasks("hp-7").single().get("state").asString)
        // The pending request is read from the preferences named health_native_ plus the owner,
        // before the screen is finished, for comparison with what is sent later.
        val saved = screen.getSharedPreferences("health_native_${screen.owner}", Context.MODE_PRIVATE).getString("pending", null)
        screen.finish()
        val again = reopen()
        waitForText(again, "Итог ещё не подтверждён; повторите тот же сохранённый запрос")
        press(again, "Повторить сохранённое подтверждение")
        waitFor("task done") { tasks("hp-7").single().get("state").asString == "done" }
        // The resent request carries the same operationId as the saved one.
        assertEquals(JSONObject(saved!!).getString("operationId"), tasks("hp-7").single().get("completionOperationId").asString)
        waitForText(again, "Сканируйте короб или товар")
    }

    @Test
    fun managerRestoresAShortageToSale() {
        // Two orders have been short of this product since picking.
        synchronized(standIn) {
            // Order 9001 is short by 1 and order 9004 by 2.
            for ((id, qty) in listOf(9001 to 1, 9004 to 2)) {
                standIn.tenant(CABINET).getAsJsonArray("orders").map { it.asJsonObject }.first { it.get("id").asInt == id }
                    .getAsJsonArray("lines")[0].asJsonObject.addProperty("notFoundQty", qty)
            }
        }
        val screen = managerAction("Футболка белая · STR-100003", "Вернуть в продажу (распределение)")
        val plan = dialog("Вернуть в продажу")
        // The plan field is prefilled with 2.
        assertEquals("2", views(plan.window!!.decorView, EditText::class.java).single().text.toString())
        positive(plan)
        dialog("Сохранено")
        assertEquals("resolved", problem("hp-1").get("status").asString)
        // Returning to sale releases the held quantity, leaving 0.
        assertEquals(0, problem("hp-1").get("heldQty").asInt)
        waitForText(screen, "Сканируйте короб или товар")
        assertFalse(screenText(screen).contains("STR-100003"))
        // The two units filled the first order and half of the second: another hold offers what is left.
        act(screen, "Футболка белая · STR-100001", "Вернуть в продажу (распределение)")
        val offered = screenTextOf(dialog("Вернуть в продажу"))
        // With 1 + 2 = 3 short and 2 returned, the order shown on the scanner screen for 9001 is
        // filled and 9004 gets 1 of its 2, so only 1 is still offered.
        assertTrue(offered, offered.contains("• WB-1234569 — не хватает 1"))
        assertFalse(offered.contains("WB-1234567"))
    }

    @Test
    fun managerTransfersFoundStockToAWorker() {
        managerAction("Футболка белая · STR-100002", "Найденный остаток: перенос")
        val form = dialog("Найденный остаток: перенос")
        // The second field, index 1, takes the target box.
        views(form.window!!.decorView, EditText::class.java)[1].setText("STR-100003")
        views(form.window!!.decorView, Button::class.java).first { it.text == "Выбрать сотрудника" }.performClick()
        chooseItem(dialog("Кому поручить перенос"), "Иван Кладов (id 7)")
        assertTrue(screenTextOf(form).contains("Исполнитель: Иван Кладов (id 7)"))
        positive(form)
        positive(dialog("Подтвердите перенос"))
        dialog("Перенос создан")
        val task = tasks("hp-3").single()
        assertEquals("source_transfer", task.get("kind").asString)
        assertEquals(7, task.get("assigneeId").asInt)
        // The transfer moves 2, the same 2 units the box scan reported as found over the record.
        assertEquals(2, task.get("quantity").asInt)
        assertEquals("STR-100003", task.get("targetBox").asString)
    }

    @Test
    fun managerAssignsAProblemToAWorker() {
        managerAction("Футболка белая · STR-100001", "Поручить сотруднику")
        chooseItem(dialog("Поручить сотруднику"), "Иван Кладов (id 7)")
        dialog("Сохранено")
        val task = tasks("hp-6").single()
        assertEquals(7, task.get("assigneeId").asInt)
        assertEquals("assigned", task.get("state").asString)
    }

    @Test
    fun managerLeavesAProblemFrozenForReview() {
        val screen = managerAction("Футболка белая · BOX-000001", "Оставить на проверке (заморозка)")
        positive(dialog("Оставить на проверке?"))
        dialog("Сохранено")
        assertEquals("left_frozen", problem("hp-5").get("status").asString)
        // Freezing keeps 1 unit held while the problem is left for review.
        assertEquals(1, problem("hp-5").get("heldQty").asInt)
        waitForText(screen, "Сканируйте короб или товар")
        assertFalse(screenText(screen).contains("Футболка белая · BOX-000001"))
    }

    @Test
    fun managerWritesOffTheShortfall() {
        managerAction("Футболка чёрная · BOX-000001", "Списать недостачу")
        val form = dialog("Списать недостачу")
        // Destructuring needs at least two fields, the counted quantity first and the reason
        // second.
        val (counted, reason) = views(form.window!!.decorView, EditText::class.java)
        counted.setText("5")
        reason.setText("Пересчитали короб, 3 шт нет")
        positive(form)
        dialog("Сохранено")
        val box = standIn.tenant(CABINET).getAsJsonArray("boxes").map { it.asJsonObject }.first { it.get("id").asInt == 1 }
        // The second item line of box 1 now shows the counted 5, and the task records 3 as the
        // shortfall.
        assertEquals(5, box.getAsJsonArray("items")[1].asJsonObject.get("qty").asInt)
        assertEquals("resolved", problem("hp-4").get("status").asString)
        assertEquals(3, tasks("hp-4").single().get("quantity").asInt)
    }

    @Test
    fun aManagerActionLeftWithoutAnswerIsRepeatedFromItsDraftOnce() {
        val screen = open(managerEmail)
        chooseClient("ООО «Ромашка»")
        press(screen, "Кружка керамическая 350 мл · BOX-000002")
        press(screen, "Действия менеджера")
        waitFor("manager actions") { ShadowAlertDialog.getLatestAlertDialog()?.let { it.isShowing && runCatching { shadowOf(it).items }.getOrNull() != null } == true }
        chooseItem(ShadowAlertDialog.getLatestAlertDialog(), "Оставить на проверке (заморозка)")
        standIn.tenant(CABINET).addProperty("healthResolveDown", true)
        try {
            positive(dialog("Оставить на проверке?"))
            // Without an answer the screen reports that none arrived, and the problem stays open.
            dialog("Ответ не дошёл")
        } finally {
            standIn.tenant(CABINET).addProperty("healthResolveDown", false)
        }
        assertEquals("open", problem("hp-9").get("status").asString)
        press(screen, "Действия менеджера")
        // Opening the manager actions again offers the unfinished draft, and accepting it repeats
        // that action.
        positive(dialog("Есть незавершённое действие"))
        dialog("Сохранено")
        assertEquals("left_frozen", problem("hp-9").get("status").asString)
        // Exactly one task exists after the repeat, so the lost first attempt did not add a
        // second.
        assertEquals(1, tasks("hp-9").size)
    }

    /**
     * Joins the text of every TextView in the dialog, which includes its buttons and edit fields
     * since both extend TextView.
     */
    private fun screenTextOf(d: AlertDialog): String = views(d.window!!.decorView, android.widget.TextView::class.java).joinToString("\n") { it.text.toString() }
}
