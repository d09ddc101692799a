/*
 * Runs the standard receiving session screen with DemoWarehouse answering in place of the server.
 * The demo tenant, token, both clients and a separate queue store are all supplied through
 * overrides. DemoWarehouse gets the delay from the delayMs extra, which defaults to 400.
 */
package ru.elmelix.tds

import android.os.Bundle
import ru.elmelix.tds.core.ReceivingClient
import ru.elmelix.tds.core.ReceivingCommandClient
import ru.elmelix.tds.core.ScanQueueStore
import ru.elmelix.tds.core.TenantAddress

// Демо приёмки: штатный экран сессии, где вместо сервера отвечает DemoWarehouse.
class ReceivingDemoActivity : ReceivingSessionActivity() {

    private val model: DemoWarehouse by lazy {
        DemoWarehouse(this, "receiving", intent.getLongExtra("delayMs", 400))
    }
    override fun isDemonstration() = true

    override val tenant get() = TenantAddress.parse("demo-tenant")
    override val accessToken get() = "isolated-test-fixture"

    override fun createClient(): ReceivingClient = ReceivingClient(model, AndroidJson())

    override fun createCommandClient(): ReceivingCommandClient =
        ReceivingCommandClient(model, AndroidJson())

    // Демо-очередь хранится в отдельных prefs, не вместе с боевой.
    override fun createQueueStore(): ScanQueueStore =
        PrefsScanQueueStore(this, "tds-demo-receiving-queue")

    override fun onCreate(savedInstanceState: Bundle?) {
        // The fixed session id and title are written into the intent before super.onCreate, so the
        // parent screen reads them as if they had been passed in.
        intent.putExtra("sessionId", "demo-session-104")
            .putExtra("title", "Приёмка DEMO-104")
        // По флагу reset демо-очередь очищается перед запуском.
        if (intent.getBooleanExtra("reset", false)) createQueueStore().save(emptyList())
        super.onCreate(savedInstanceState)
        demoBanner(this, model)
    }
}
