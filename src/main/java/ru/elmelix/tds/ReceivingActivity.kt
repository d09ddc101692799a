/*
 * Runs the receiving screen: it loads the active receiving sessions and the clients on a worker
 * thread and draws one row for each. Tapping a session row opens it in ReceivingSessionActivity.
 * Tapping a client row asks the server to start a session and opens it if that succeeds. The
 * tenant and the token come from the Session made in onCreate, and every request needs both.
 */
package ru.elmelix.tds

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.concurrent.thread
import ru.elmelix.tds.core.MobileClientRef
import ru.elmelix.tds.core.ReceivingClient
import ru.elmelix.tds.core.ReceivingSession
import ru.elmelix.tds.core.TenantAddress

// Экран «Приёмка»: активные сессии и клиенты, с которыми можно начать новую.
// Сессия открывается в ReceivingSessionActivity.
class ReceivingActivity : TdsActivity() {

    private val client by lazy { ReceivingClient(HttpUrlClient(), AndroidJson()) }
    private lateinit var session: Session
    /**
     * This is recomputed on each read from the current baseUrl, and it is null when no server
     * address is stored.
     */
    private val tenant get() = session.baseUrl?.let { TenantAddress.parse(it) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_receiving)
        // Must be assigned before load(), because both tenant and load read the session.
        session = Session(this)
        findViewById<Button>(R.id.refresh).setOnClickListener { load() }
        load()
    }

    override fun onResume() {
        super.onResume()
        if (!session.isLoggedIn) {
            startActivity(Intent(this, LoginActivity::class.java))
            finish()
        }
    }

    private fun load() {
        val t = tenant
        val token = session.accessToken
        val status = findViewById<TextView>(R.id.status)
        // Without an address or a token no request is made, and the screen shows the not-logged-in
        // text.
        if (t == null || token == null) {
            status.text = getString(R.string.not_logged_in)
            return
        }
        status.text = getString(R.string.receiving_loading)
        // Both requests run one after another on a single worker thread, and drawing is handed
        // back to the UI thread.
        thread {
            // Ошибка запроса даёт пустой список.
            val sessions = runCatching { client.activeSessions(t, token) }.getOrDefault(emptyList())
            val clients = runCatching { client.clients(t, token) }.getOrDefault(emptyList())
            runOnUiThread { render(sessions, clients) }
        }
    }

    private fun render(sessions: List<ReceivingSession>, clients: List<MobileClientRef>) {
        val status = findViewById<TextView>(R.id.status)
        // With no sessions but, say, three clients, the empty-sessions text is shown. When there
        // are no sessions and no clients, a different text is shown. When there is at least one
        // session, the status is cleared.
        status.text = when {
            sessions.isEmpty() && clients.isEmpty() -> getString(R.string.receiving_no_sessions)
            sessions.isEmpty() -> getString(R.string.receiving_empty_sessions)
            else -> ""
        }
        val sessionsList = findViewById<LinearLayout>(R.id.sessions)
        // The old rows are removed first, so a refresh replaces the list instead of adding
        // duplicates.
        sessionsList.removeAllViews()
        for (s in sessions) {
            sessionsList.addView(ReceivingList.sessionRow(this, s) { openSession(s.id, s.title) })
        }
        val clientsList = findViewById<LinearLayout>(R.id.clients)
        clientsList.removeAllViews()
        for (c in clients) {
            clientsList.addView(ReceivingList.clientRow(this, c) { start(c) })
        }
    }

    private fun openSession(sessionId: String, title: String) {
        startActivity(
            Intent(this, ReceivingSessionActivity::class.java)
                .putExtra("sessionId", sessionId)
                .putExtra("title", title)
        )
    }

    private fun start(client: MobileClientRef) {
        // Without a tenant or a token, the tap does nothing.
        val t = tenant ?: return
        val token = session.accessToken ?: return
        val status = findViewById<TextView>(R.id.status)
        status.text = getString(R.string.receiving_starting, client.name)
        thread {
            val result = this.client.start(t, token, client.id)
            runOnUiThread {
                val started = result.sessionId
                // The session opens only when the result is ok and carries an id, and its title is
                // the client's name. Otherwise the server's message is shown, or a generic failure
                // text when that message is blank.
                if (result.ok && started != null) openSession(started, client.name)
                else status.text = result.message.takeIf { it.isNotBlank() }
                    ?: getString(R.string.receiving_start_failed)
            }
        }
    }
}
