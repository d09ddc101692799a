package ru.elmelix.tds

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.nio.file.Path
import org.junit.AfterClass
import org.junit.Assert.fail
import org.junit.BeforeClass
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.StandIn

/**
 * Runs the app under Robolectric against the stand-in of stubs/ (fresh state per test class):
 * screens are started as the app starts them and driven through their views.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    companion object {
        lateinit var standIn: StandIn

        @BeforeClass
        @JvmStatic
        fun startStandIn() {
            standIn = StandIn.start(Path.of("stubs/data.json"))
        }

        @AfterClass
        @JvmStatic
        fun stopStandIn() {
            standIn.stop()
        }

        const val CABINET = "acme"
        const val STOREKEEPER = 7
        const val STOREKEEPER_EMAIL = "ivan@acme.example"
    }

    fun <T : Activity> launch(type: Class<T>, intent: Intent? = null): T =
        Robolectric.buildActivity(type, intent).setup().get()

    /** Starts the screen that [from] asked for, as the system would. */
    fun next(from: Activity): Activity {
        val intent = shadowOf(from).nextStartedActivity ?: error("nothing was started from ${from.javaClass.simpleName}")
        @Suppress("UNCHECKED_CAST")
        return launch(Class.forName(intent.component!!.className) as Class<Activity>, intent)
    }

    /** Lets the UI thread run what background work posted until [done] holds. */
    fun waitFor(what: String = "condition", timeoutMs: Long = 15_000, done: () -> Boolean) {
        val until = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < until) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(20)
        }
        fail("timed out waiting for $what")
    }

    fun waitForText(activity: Activity, text: String, timeoutMs: Long = 15_000) =
        waitFor("\"$text\" on ${activity.javaClass.simpleName}: ${screenText(activity)}", timeoutMs) {
            screenText(activity).contains(text)
        }

    fun click(activity: Activity, id: Int) {
        activity.findViewById<View>(id).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun type(activity: Activity, id: Int, text: String) {
        activity.findViewById<TextView>(id).text = text
    }

    /** Every shown text of the screen, one per line. */
    fun screenText(activity: Activity): String = buildString {
        fun walk(v: View) {
            if (v.visibility != View.VISIBLE) return
            if (v is TextView && v.text.isNotBlank()) appendLine(v.text)
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(activity.window.decorView)
    }

    /** Signs in on [login] with the cabinet address and an e-mail code, and returns the home screen. */
    fun signIn(email: String = STOREKEEPER_EMAIL, login: LoginActivity = launch(LoginActivity::class.java)): HomeActivity {
        type(login, R.id.tenant, CABINET)
        type(login, R.id.email, email)
        val before = standIn.lastCode(email)
        click(login, R.id.requestCode)
        waitFor("e-mail code") { standIn.lastCode(email).let { it != null && it != before } }
        type(login, R.id.code, standIn.lastCode(email))
        click(login, R.id.verify)
        waitFor("home screen") { shadowOf(login).peekNextStartedActivity() != null }
        return next(login) as HomeActivity
    }
}
