/*
 * Sends one shipment without a deal from home and checks the stored noDealShipments entry field by
 * field. The search narrows three clients to one, the plus buttons count two boxes and one pallet,
 * and a comment and one camera photo are added.
 */
package ru.elmelix.tds

import android.widget.Button
import android.widget.LinearLayout
import org.junit.Assert.assertEquals
import org.junit.Test

class NoDealShipmentTest : AppTest() {
    @Test
    fun sendsShipmentForSearchedClientWithCountsCommentAndPhoto() {
        val home = signIn()
        click(home, R.id.noDealShipment)
        val screen = next(home)
        waitForText(screen, "Клиентов: 3")
        type(screen, R.id.nodeal_search, "ром")
        waitForText(screen, "Нашлось 1 из 3")
        val clients = screen.findViewById<LinearLayout>(R.id.nodeal_clients)
        assertEquals(1, clients.childCount)
        (clients.getChildAt(0) as Button).performClick()

        repeat(2) { click(screen, R.id.nodeal_boxes_plus) }
        click(screen, R.id.nodeal_pallets_plus)
        type(screen, R.id.nodeal_comment, "  Забрал водитель Сергей ")
        // install comes before the photo tap and answer after it, so the camera request started by
        // the tap gets its reply.
        ShippingCamera.install(screen)
        click(screen, R.id.nodeal_photo)
        ShippingCamera.answer(screen)
        waitForText(screen, "Фото: 1 из 5")

        click(screen, R.id.nodeal_send)
        waitForText(screen, "Отгрузка без сделки №1 проведена · чат отгрузок: да · клиенту в TG: да · чат кабинета: да")
        val shipment = standIn.tenant(CABINET).getAsJsonArray("noDealShipments")[0].asJsonObject
        assertEquals("completed", shipment.get("status").asString)
        assertEquals(2, shipment.get("clientId").asInt)
        assertEquals(2, shipment.get("boxes").asInt)
        assertEquals(1, shipment.get("pallets").asInt)
        assertEquals(1, shipment.get("photos").asInt)
        // The spaces around the typed comment are not in the stored one.
        assertEquals("Забрал водитель Сергей", shipment.get("comment").asString)
    }
}
