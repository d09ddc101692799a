/*
 * Covers each way into the app from LoginActivity and the ways it stays on or returns to login.
 * The ways in are a cabinet with an emailed code, email alone through the router, and a staff QR
 * sent as a scanner broadcast or typed as keys. Codes come from standIn.lastCode and QR tokens
 * from standIn.qrToken, and Session shows whether a sign-in stuck. Failures are checked by the
 * login screen staying with no activity started. The last test sends an expired token from a
 * shared-printer reload back to login.
 */
package ru.elmelix.tds

import android.app.Activity
import android.content.Intent
import android.view.KeyCharacterMap
import android.view.KeyEvent
import android.widget.Button
import android.widget.CheckBox
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class LoginTest : AppTest() {
    @Test
    fun signsInWithCabinetAndEmailCode() {
        val home = signIn()
        waitForText(home, "acme")
        assertTrue(Session(home).isLoggedIn)
    }

    @Test
    fun wrongCodeShowsServerMessageAndEmptyEmailTheAppsOwn() {
        val login = launch(LoginActivity::class.java)
        type(login, R.id.tenant, CABINET)
        click(login, R.id.requestCode)
        // Asking for a code with the email empty shows the app's own required-email message.
        waitForText(login, login.getString(R.string.error_email_required))

        type(login, R.id.email, STOREKEEPER_EMAIL)
        click(login, R.id.requestCode)
        waitForText(login, login.getString(R.string.code_sent))
        val right = standIn.lastCode(STOREKEEPER_EMAIL)!!
        // Builds a code that cannot match: if the real one is 000000 it types 000001, otherwise
        // 000000.
        type(login, R.id.code, if (right == "000000") "000001" else "000000")
        click(login, R.id.verify)
        waitForText(login, "Неверный код")
        assertFalse(Session(login).isLoggedIn)
        // nextStartedActivity is null when nothing was started, so the failed check left the
        // operator on this screen.
        assertEquals(null, shadowOf(login).nextStartedActivity)
    }

    @Test
    fun signsInByEmailAloneThroughTheRouter() {
        val login = launch(LoginActivity::class.java)
        // The email-only box hides the cabinet field, and the cabinet then comes from the router's
        // answer for the email.
        click(login, R.id.emailOnly)
        assertTrue(login.findViewById<CheckBox>(R.id.emailOnly).isChecked)
        assertEquals(android.view.View.GONE, login.findViewById<android.view.View>(R.id.tenant).visibility)
        type(login, R.id.email, "maria@acme.example")
        click(login, R.id.requestCode)
        waitForText(login, login.getString(R.string.code_sent))
        type(login, R.id.code, standIn.lastCode("maria@acme.example"))
        click(login, R.id.verify)
        waitFor("home screen") { shadowOf(login).peekNextStartedActivity() != null }
        val home = next(login) as HomeActivity
        // The session's base URL is set from the router's answer, because no cabinet was typed.
        assertEquals("https://acme.cabinet.example", Session(home).baseUrl)
        waitForText(home, "acme.cabinet.example")
    }

    @Test
    fun signsInByStaffQrFromTheScannerBroadcast() {
        val login = launch(LoginActivity::class.java)
        click(login, R.id.scanQr)
        waitForText(login, login.getString(R.string.qr_scan_hint))
        // The QR reaches the screen as a scanner's result broadcast with the token in an extra,
        // not through a field.
        login.sendBroadcast(Intent("com.urovo.rcv.message").putExtra("barcode_string", standIn.qrToken(9)))
        waitFor("home screen") { shadowOf(login).peekNextStartedActivity() != null }
        val home = next(login) as HomeActivity
        assertEquals("https://acme.cabinet.example", Session(home).baseUrl)
        assertTrue(Session(home).isLoggedIn)
    }

    @Test
    fun signsInByStaffQrTypedByAKeyboardWedgeScanner() {
        val login = launch(LoginActivity::class.java)
        click(login, R.id.scanQr)
        // getEvents turns each character into virtual-keyboard key events, as a keyboard-wedge
        // scanner types them; the Enter down and up below ends the scan.
        val keys = KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents(standIn.qrToken(8)!!.toCharArray())
        keys.forEach { login.dispatchKeyEvent(it) }
        login.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER))
        login.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER))
        waitFor("home screen") { shadowOf(login).peekNextStartedActivity() != null }
        val home = next(login) as HomeActivity
        assertTrue(Session(home).isLoggedIn)
        // The keys went to the hidden scan buffer, not into a field.
        assertEquals("", login.findViewById<android.widget.EditText>(R.id.email).text.toString())
    }

    @Test
    fun badQrCodesKeepTheLoginScreen() {
        val login = launch(LoginActivity::class.java)
        click(login, R.id.scanQr)
        // A plain product barcode, here from another scanner broadcast action, is rejected as not
        // a staff QR.
        login.sendBroadcast(Intent("com.honeywell.decode.intent.action.ACTION_SEND_RESULT").putExtra("data", "4601234567893"))
        waitForText(login, "Это не QR-код сотрудника")

        // A token the router does not know: its 401 is the router's answer, not an expired session.
        click(login, R.id.scanQr)
        login.sendBroadcast(Intent("com.honeywell.decode.intent.action.ACTION_SEND_RESULT").putExtra("data", "TDS1.unknown"))
        waitForText(login, "QR-код недействителен")
        assertFalse(Session(login).isLoggedIn)
        assertEquals(null, shadowOf(login).nextStartedActivity)
    }

    @Test
    fun unauthorizedAnswerReturnsToLoginWithTheExpiredSessionMessage() {
        val app = org.robolectric.RuntimeEnvironment.getApplication()
        val cabinet = ru.elmelix.tds.core.TenantAddress.parse(CABINET)
        Session(app).save(cabinet, standIn.accessToken(STOREKEEPER))
        // With a saved session, starting LoginActivity goes straight on to HomeActivity.
        val start = launch(LoginActivity::class.java)
        val home = next(start) as HomeActivity
        // The shared printer chooser reads the cabinet's printers with the session's token.
        homeButton(home, "Принтер для упаковки и ЧЗ").performClick()
        val chooser = next(home)
        waitForText(chooser, "Выберите общий принтер")
        // Once the chooser is resumed, its reload meets an expired token.
        Session(app).save(cabinet, standIn.accessToken(STOREKEEPER, -60))
        click(chooser, R.id.shared_printer_reload)
        waitFor("login screen") { shadowOf(chooser).peekNextStartedActivity() != null }
        val login = next(chooser) as LoginActivity
        // The chooser both starts LoginActivity and finishes itself, and the session no longer
        // counts as logged in.
        assertTrue(chooser.isFinishing)
        waitForText(login, login.getString(R.string.session_expired))
        assertFalse(Session(login).isLoggedIn)
    }

    /**
     * Searches the window's view tree depth-first for a Button whose text equals label exactly;
     * error fails the test with the label when none is found.
     */
    private fun homeButton(home: Activity, label: String): Button {
        fun find(v: android.view.View): Button? = when {
            v is Button && v.text.toString() == label -> v
            v is android.view.ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it)) }
            else -> null
        }
        return find(home.window.decorView) ?: error("no button \"$label\"")
    }
}
