/*
 * Runs the picking-order screen in demonstration mode. The client talks to a local
 * `DemoWarehouse`, the scan queue uses its own preferences file, and a fixed order id and title
 * are placed in the intent before the parent's `onCreate` runs.
 */
package ru.elmelix.tds

import android.content.Intent
import android.os.Bundle
import ru.elmelix.tds.core.HttpClient
import ru.elmelix.tds.core.JsonCodec
import ru.elmelix.tds.core.PickOrder
import ru.elmelix.tds.core.PickScanStore
import ru.elmelix.tds.core.PickingClient
import ru.elmelix.tds.core.TenantAddress

internal class WorkflowDemoActivity : PickingOrderActivity() {
    override val isDemonstration: Boolean = true
    /**
     * Lazy, so the intent exists when `delayMs` is read; it defaults to 400.
     */
    private val model by lazy { DemoWarehouse(this, "picking", intent.getLongExtra("delayMs", 400L)) }
    override val tenant = TenantAddress.parse("logidex")
    override val accessToken = "isolated-test-fixture"
    override fun createClient() = PickingClient(model, AndroidJson())
    override fun createQueueStore(): PickScanStore = PrefsPickQueueStore(this, "tds-demo-pick-queue")
    override fun openNextOrder(next: PickOrder) = startActivity(Intent(this, WorkflowDemoActivity::class.java))

    override fun onCreate(savedInstanceState: Bundle?) {
        // These extras must be set before `super.onCreate` so the parent sees this order id and
        // title.
        intent.putExtra("orderId", 1042).putExtra("title", "Заказ DEMO-1042")
        // Reset happens only on a fresh start, not on recreation, so rotating the screen keeps the
        // demo's progress.
        if (savedInstanceState == null && intent.getBooleanExtra("reset", false)) {
            // `commit` clears the file synchronously, before anything else reads it.
            getSharedPreferences("tds-demo-model-picking", MODE_PRIVATE).edit().clear().commit()
            createQueueStore().save(emptyList())
        }
        super.onCreate(savedInstanceState)
        // Runs after `super.onCreate` because it looks up views that the parent has already laid
        // out.
        demoBanner(this, model)
    }
}
