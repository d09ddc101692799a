/*
 * Runs the picking screen in demonstration mode: a DemoWarehouse model with a 400 ms delay serves
 * the PickingClient, and the tenant and token are fixed values. Scans go to a separate
 * preferences-backed queue whose admission, send and owner checks all use the constant OWNER. When
 * the activity is launched with the reset extra, onCreate clears the demo model's preferences and
 * empties that queue before the base activity starts.
 */
package ru.elmelix.tds

import android.content.Context
import android.content.Intent
import android.os.Bundle
import ru.elmelix.tds.core.PickOrder
import ru.elmelix.tds.core.PickQueueAdmission
import ru.elmelix.tds.core.PickScanStore
import ru.elmelix.tds.core.PickingClient
import ru.elmelix.tds.core.QueuedPickScan
import ru.elmelix.tds.core.TenantAddress

class PickingDemoActivity : PickingActivity() {
    private val demonstration = true
    override val isDemonstration: Boolean
        get() = demonstration
    private val model by lazy {
        DemoWarehouse(
            this,
            "picking",
            delayMs = 400L,
        )
    }

    override val tenant: TenantAddress
        get() = TenantAddress.parse("logidex")

    override val accessToken: String
        get() = "isolated-test-fixture"

    override fun createClient(): PickingClient =
        PickingClient(model, AndroidJson())

    // The demonstration has no authenticated owner: its queue is bound to the demo's own.
    override fun createQueueStore(): PickScanStore = object : PickScanStore by PrefsPickQueueStore(this, "tds-demo-pick-queue") {
        override fun capture(scan: QueuedPickScan) = PickQueueAdmission.capture(scan, OWNER)
        // Send permission checks the fixed accessToken together with OWNER.
        override fun permitsSend(scan: QueuedPickScan) = PickQueueAdmission.permitsSend(scan, OWNER, accessToken)
        override fun sameOwner(scan: QueuedPickScan) = scan.ownerKey == OWNER
    }

    // Orders open the workflow demo screen.
    override fun orderIntent(order: PickOrder): Intent =
        Intent(this, WorkflowDemoActivity::class.java)

    override fun onCreate(savedInstanceState: Bundle?) {
        // commit, unlike apply, writes synchronously, so the cleared model and the empty queue are
        // in place before super.onCreate runs.
        if (intent.getBooleanExtra("reset", false)) {
            getSharedPreferences("tds-demo-model-picking", Context.MODE_PRIVATE).edit().clear().commit()
            createQueueStore().save(emptyList())
        }
        super.onCreate(savedInstanceState)
        demoBanner(this, model)
    }

    companion object {
        /** Owner of the demo's scan queue, in the form of a real one. */
        internal val OWNER = "0".repeat(64)
    }
}
