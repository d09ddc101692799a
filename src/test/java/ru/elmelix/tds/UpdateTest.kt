/*
 * Exercises the update flow against a package published for the cabinet before each test. A manual
 * check from the home screen downloads, verifies and stores the file. Installing first asks for
 * permission to install from this source, then hands a content URI to the system installer. A
 * checksum mismatch or a different signing key stops the download. Boot or the daily alarm run the
 * check in the background and post a notification. statusOfThisDevice reads the latest state this
 * device reported, matched by the installation id kept in the diagnostics preferences.
 */
package ru.elmelix.tds

import android.Manifest
import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Context
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.provider.Settings
import android.view.View
import java.io.File
import kotlin.random.Random
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import ru.elmelix.tds.core.UpdateSchedule

class UpdateTest : AppTest() {
    /**
     * A getter, so each use reads the application of the running test.
     */
    private val app: Context get() = RuntimeEnvironment.getApplication()
    /**
     * The fixed seed gives the same package bytes on every run; this array is both published and
     * compared with the downloaded file.
     */
    private val apk = Random(150).nextBytes(40_000)

    @Before
    fun installedAndPublished() {
        // Granted up front so update notifications can be posted where the platform requires this
        // permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        freshDiagnostics()
        standIn.publishPackage(CABINET, "1.5.0", 150, apk)
    }

    /**
     * Reads under standIn's lock, the same lock the checksum test takes to edit the cabinet data,
     * since checks run on other threads.
     */
    private fun statusOfThisDevice(): String? = synchronized(standIn) {
        val device = app.getSharedPreferences("tds-diagnostics", Context.MODE_PRIVATE).getString("installationId", null)
        standIn.tenant(CABINET).getAsJsonArray("updateStatus")?.map { it.asJsonObject }
            ?.lastOrNull { it.get("deviceId").asString == device }?.get("state")?.asString
    }

    @Test
    fun homeUpdateDownloadsVerifiesAndHandsThePackageToTheInstaller() {
        val home = signIn()
        click(home, R.id.update)
        val screen = next(home) as UpdateActivity
        // The screen is ready once it shows the time of the next scheduled check, computed from
        // now.
        waitForText(screen, UpdateSchedule.nextRunLabel(true, System.currentTimeMillis()))

        // The check downloads the newer build: size and SHA-256 are checked.
        click(screen, R.id.check)
        waitForText(screen, "Обновление 1.5.0 готово к установке")
        // The verified file is kept in the cache under updates/, named by its version.
        assertArrayEquals(apk, File(app.cacheDir, "updates/tds-1.5.0.apk").readBytes())
        assertEquals("ready_to_install", statusOfThisDevice())

        // Installs from this app are not allowed yet.
        click(screen, R.id.install)
        waitForText(screen, "Разрешите установку из этого источника")
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.allowInstall).visibility)
        click(screen, R.id.allowInstall)
        // Without permission, the screen sends the user to the system setting for installing apps
        // from unknown sources.
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(screen).nextStartedActivity.action)

        // Allowed, with the system installer present: the verified file goes to it.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        val installer = ComponentName("com.android.packageinstaller", "com.android.packageinstaller.InstallStart")
        shadowOf(app.packageManager).addActivityIfNotPresent(installer)
        // The installer is registered for ACTION_VIEW on content URIs with the APK MIME type, so
        // the install intent expected below resolves to an activity.
        shadowOf(app.packageManager).addIntentFilterForActivity(
            installer,
            IntentFilter(Intent.ACTION_VIEW, UpdateFileProvider.APK_MIME).apply {
                addCategory(Intent.CATEGORY_DEFAULT)
                addDataScheme("content")
            },
        )
        click(screen, R.id.install)
        val install = shadowOf(screen).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        // The file is handed over through a content URI with the app's own authority rather than a
        // file path.
        assertEquals("content://ru.elmelix.tds.update/tds-1.5.0.apk", install.data.toString())
        // The URI's single row gives the display name in column 0 and the byte size of the
        // verified file in column 1.
        app.contentResolver.query(install.data!!, null, null, null, null)!!.use {
            assertTrue(it.moveToFirst())
            assertEquals("tds-1.5.0.apk", it.getString(0))
            assertEquals(apk.size.toLong(), it.getLong(1))
        }
    }

    @Test
    fun aDownloadThatFailsItsChecksumShowsItsVerdictAndStops() {
        // The cabinet's record of the package gives a hash its file does not have.
        synchronized(standIn) { standIn.tenant(CABINET).getAsJsonObject("update").addProperty("sha256", "0".repeat(64)) }
        signIn()
        // Opened as the update notification opens it: straight to installing.
        val screen = launch(UpdateActivity::class.java, Intent(app, UpdateActivity::class.java).putExtra(UpdateActivity.EXTRA_INSTALL, true))
        waitForText(screen, "Файл скачался с ошибкой")
        // After the failed check, the check button is usable again, the bad file is not left in
        // the cache and no installer is started.
        assertTrue(screen.findViewById<View>(R.id.check).isEnabled)
        assertFalse(File(app.cacheDir, "updates/tds-1.5.0.apk").exists())
        assertEquals(null, shadowOf(screen).nextStartedActivity)
    }

    @Test
    fun aPackageSignedByAnotherKeyIsNotDownloaded() {
        // The terminal's build is signed by its own key; the cabinet's package names another signer.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).signingInfo =
            SigningInfo().also { shadowOf(it).setSignatures(arrayOf(Signature("30820122300d06092a864886f70d0101"))) }
        val home = signIn()
        click(home, R.id.update)
        val screen = next(home) as UpdateActivity
        click(screen, R.id.check)
        waitForText(screen, "Установка поверх невозможна: другая подпись")
        assertFalse(File(app.cacheDir, "updates/tds-1.5.0.apk").exists())
        // With the signature mismatch, the install button stays hidden and the device reports
        // signature_mismatch to the cabinet.
        assertEquals(View.GONE, screen.findViewById<View>(R.id.install).visibility)
        assertEquals("signature_mismatch", statusOfThisDevice())
    }

    @Test
    fun afterBootAndAtTheDailyAlarmTheCheckRunsInTheBackgroundAndNotifies() {
        signIn()
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))

        // Boot with this morning's check missed: the check runs at once and the ready file is announced.
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.packageName))
        waitFor("update notification after boot") { notifications.allNotifications.isNotEmpty() }
        // One background check runs at a time: the boot's check ends just after it notifies.
        waitFor("boot check ended") { Thread.getAllStackTraces().keys.none { it.name == "tds-update-check" && it.isAlive } }
        assertArrayEquals(apk, File(app.cacheDir, "updates/tds-1.5.0.apk").readBytes())
        // The notification's intent opens UpdateActivity with EXTRA_INSTALL set, the same entry
        // the checksum test launches directly.
        val open = shadowOf(notifications.allNotifications.single().contentIntent).savedIntent
        assertEquals(UpdateActivity::class.java.name, open.component!!.className)
        assertTrue(open.getBooleanExtra(UpdateActivity.EXTRA_INSTALL, false))

        // The daily alarm at 05:00 sends CHECK_UPDATE to the receiver, which checks again and re-arms.
        val alarm = alarms.peekNextScheduledAlarm()!!
        // The alarm time must equal nextRunAt for now, so the scheduler and UpdateSchedule have to
        // agree.
        assertEquals(UpdateSchedule.nextRunAt(System.currentTimeMillis()), alarm.triggerAtTime)
        assertEquals(UpdateScheduler.ACTION_CHECK_UPDATE, shadowOf(alarm.operation).savedIntent.action)
        // Clearing the notifications first lets the wait below see only the notification from the
        // alarm's check.
        app.getSystemService(NotificationManager::class.java).cancelAll()
        alarms.fireAlarm(alarm)
        waitFor("update notification after the alarm") { notifications.allNotifications.isNotEmpty() }
        assertNotNull(alarms.peekNextScheduledAlarm())
    }
}
