package ru.elmelix.tds

import android.content.Context
import android.os.Looper
import android.os.SystemClock
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration
import java.util.UUID
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * One process per app start: the diagnostics object (a process-wide singleton that outlives a test's
 * application under Robolectric) starts again with this test's application and clock.
 */
fun freshDiagnostics() {
    // The earlier process stops: nothing more is recorded or sent for it, and its last upload ends.
    TsdDiagnostics.invalidateSession()
    val until = System.currentTimeMillis() + 30_000
    while (TsdDiagnostics.uploading.get() && System.currentTimeMillis() < until) Thread.sleep(20)
    TsdDiagnostics.foreground.clear()
    fun field(name: String) = TsdDiagnostics::class.java.getDeclaredField(name).apply { isAccessible = true }.get(null)
    (field("pending") as ConcurrentLinkedQueue<*>).clear()
    (field("pendingSize") as AtomicLong).set(0)
    (field("lost") as AtomicLong).set(0)
    // Its presence and stall marks start unset too: each test's clock starts anew, so a mark left
    // by an earlier test (at a later time) would hold back the presence events of this one.
    TsdDiagnostics::class.java.getDeclaredField("lastPresence").apply { isAccessible = true }.setLong(null, 0L)
    (field("pingAt") as AtomicLong).set(0)
    (field("stallRecorded") as AtomicBoolean).set(false)
    // A new one starts with this test's application and clock.
    TsdDiagnostics.started.set(false)
    TsdDiagnostics.uploading.set(false)
    TsdDiagnostics.backoff.result(SystemClock.elapsedRealtime() - 5_000, true)
}

class DiagnosticsTest : AppTest() {
    private val app: Context get() = RuntimeEnvironment.getApplication()
    private val deviceId: String?
        get() = app.getSharedPreferences("tds-diagnostics", Context.MODE_PRIVATE).getString("installationId", null)

    @Before
    fun freshProcess() {
        freshDiagnostics()
    }

    private fun stored(): List<JsonObject> = synchronized(standIn) {
        standIn.tenant(CABINET).getAsJsonArray("diagnostics")?.map { it.asJsonObject }.orEmpty()
    }

    /** The events waiting in the terminal's spool. */
    private fun spooled(): List<JsonObject> {
        val file = File(app.filesDir, "diagnostics/events.json")
        if (!file.isFile) return emptyList()
        return JsonParser.parseString(file.readText()).asJsonObject.getAsJsonArray("records").map { it.asJsonObject }
    }

    /** A batch sent to the stand-in as another client would send it; returns the status. */
    private fun post(device: String, events: List<JsonObject>): Int {
        val body = JsonObject().apply {
            addProperty("deviceId", device)
            addProperty("deviceName", "other")
            addProperty("versionCode", 140)
            addProperty("versionName", "1.4.0")
            add("events", JsonArray().apply {
                events.forEach { e ->
                    add(JsonObject().apply {
                        listOf("eventId", "sessionId", "happenedAt", "kind", "name").forEach { add(it, e.get(it)) }
                    })
                }
            })
        }
        val c = URL("https://acme.cabinet.example/api/v1/tsd/diagnostics").openConnection() as HttpURLConnection
        c.requestMethod = "POST"
        c.doOutput = true
        c.setRequestProperty("Authorization", "Bearer ${standIn.accessToken(STOREKEEPER)}")
        c.setRequestProperty("Content-Type", "application/json")
        c.outputStream.use { it.write(body.toString().toByteArray()) }
        return c.responseCode.also { c.disconnect() }
    }

    private fun later(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    @Test
    fun eventsOfTheSignedInDeviceAreUploaded() {
        signIn()
        val mine = { stored().filter { it.get("deviceId").asString == deviceId } }
        // Batches go out one by one, at least 5 s apart.
        waitFor("home screen_resume and the settings call uploaded") {
            later(5)
            mine().any { it.get("name").asString == "screen_resume" && it.get("screen")?.asString == "HomeActivity" } &&
                mine().any { it.get("kind").asString == "http" && it.get("name").asString == "GET SETTINGS_PUBLIC" }
        }
        val row = mine().first { it.get("screen")?.asString == "HomeActivity" }
        assertEquals(STOREKEEPER, row.get("staffId").asInt)
        // The build's own version, as its manifest gives it.
        assertEquals(1, row.get("versionCode").asInt)
        assertEquals("1.0.0", row.get("versionName").asString)
    }

    @Test
    fun rejectedBatchIsDroppedAndCountedAndA429WaitsAMinute() {
        val home = signIn()
        waitFor("first upload") { stored().any { it.get("deviceId").asString == deviceId } && !TsdDiagnostics.uploading.get() }

        // The next events wait for the pause after a good upload; another device claims their ids.
        click(home, R.id.testScan)
        next(home)
        waitFor("events spooled") { spooled().isNotEmpty() }
        val claimed = spooled()
        assertEquals(200, post(UUID.randomUUID().toString(), claimed))
        later(5)
        // 409: the whole batch is dropped, and the loss goes up as a spool_overflow count.
        // (The terminal has the marker's answer too: the next try is timed from it.)
        waitFor("overflow marker uploaded", 20_000) {
            later(1)
            stored().any { it.get("deviceId").asString == deviceId && it.get("name").asString == "spool_overflow" } &&
                !TsdDiagnostics.uploading.get()
        }
        val marker = stored().first { it.get("deviceId").asString == deviceId && it.get("name").asString == "spool_overflow" }
        assertTrue(marker.get("count").asInt >= claimed.size)
        val ids = claimed.map { it.get("eventId").asString }.toSet()
        assertFalse(stored().any { it.get("deviceId").asString == deviceId && it.get("eventId").asString in ids })

        // 429: the device sent too many batches; the events stay and the next try waits a minute.
        while (post(deviceId!!, listOf(claimed.first().deepCopy().apply { addProperty("eventId", UUID.randomUUID().toString()) })) != 429) Unit
        later(40)
        waitFor("429 answered") { TsdDiagnostics.backoff.nextAttemptMs > SystemClock.elapsedRealtime() + 30_000 }
        val now = SystemClock.elapsedRealtime()
        assertFalse(TsdDiagnostics.backoff.ready(now + 59_000))
        assertTrue(TsdDiagnostics.backoff.ready(now + 60_000))
        assertTrue(spooled().isNotEmpty())
    }
}
