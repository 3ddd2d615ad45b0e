package expo.modules.fitnexagate

import android.content.ComponentName
import android.content.ContextWrapper
import android.content.Intent
import android.net.ConnectivityManager
import expo.modules.kotlin.modules.AppContext
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import stubs.GateHost
import stubs.GymCloud
import stubs.GymTerminal
import java.io.File

/** The jobs, through GateConnectorModule and GateConnectorService as the app joins them, against the stand-ins. */
@RunWith(RobolectricTestRunner::class)
class GateConnectorTest {
    /**
     * JUnit builds a new instance for each test, so every test re-reads the file and scenario
     * edits never leak between tests.
     */
    private val scenario = JSONObject(File("example/scenario.json").readText())
    /**
     * settings is a live reference into scenario, not a copy, so a put on it changes what GymCloud
     * later reads.
     */
    private val settings = scenario.getJSONObject("terminal")
    private val host = GateHost()
    private lateinit var terminal: GymTerminal
    private lateinit var cloud: GymCloud

    /** Starts the stand-ins from the scenario; configured overrides what the cloud says of the terminal. */
    private fun start(vararg configured: Pair<String, String>): String {
        // The terminal gets a copy taken before the overrides, so it keeps its scenario values.
        // With serial_number set to OTHER1, only the cloud reports OTHER1.
        terminal = GymTerminal(JSONObject(settings.toString()))
        configured.forEach { settings.put(it.first, it.second) }
        cloud = GymCloud(scenario, terminal.port)
        return cloud.payload
    }

    /**
     * Returns the status in which the connected message first appears, or fails with an
     * AssertionError after host.await's 30 s.
     */
    private fun connected() = host.await { it["message"] == CONNECTED }

    /**
     * Replaces the terminal's event list with one event per age, each with major 5 and minor 1,
     * merged into what extra gives for its index. For example, events(60, 120) makes two events,
     * 60 and 120 seconds old. It must run before start() so the terminal's copy includes them.
     */
    private fun events(vararg secondsAgo: Int, extra: (Int) -> JSONObject = { JSONObject() }) = settings.put(
        "events",
        JSONArray(secondsAgo.mapIndexed { index, age -> extra(index).put("major", 5).put("minor", 1).put("secondsAgo", age) }),
    )

    /**
     * Tests that fail or return before start() leave cloud and terminal uninitialized, so the
     * isInitialized checks avoid an UninitializedPropertyAccessException.
     */
    @After
    fun stop() {
        host.close()
        if (::cloud.isInitialized) cloud.close()
        if (::terminal.isInitialized) terminal.close()
    }

    @Test
    fun enableChecksThePayloadSavesItAndStartsTheService() {
        val payload = start()
        val json = { key: String, value: Any -> JSONObject(payload).put(key, value).toString() }
        // Each refused payload differs from a valid one in a single key: an http baseUrl, a blank
        // token or deviceId 0.
        assertThrows(IllegalArgumentException::class.java) { host.call("enable", json("baseUrl", "http://localhost:1")) }
        assertThrows(IllegalArgumentException::class.java) { host.call("enable", json("token", " ")) }
        assertThrows(IllegalArgumentException::class.java) { host.call("enable", json("deviceId", 0)) }
        // A host without an open activity cannot enable, even with a valid payload.
        assertThrows(IllegalArgumentException::class.java) { GateHost(openActivity = false).call("enable", payload) }
        // The wrapper shares host.app's preferences but makes the foreground-service start throw.
        // The enabled check after it shows that the failed start leaves status reporting not
        // enabled.
        val refusing = GateConnectorModule().apply {
            appContext = AppContext(object : ContextWrapper(host.app) {
                override fun startForegroundService(service: Intent): ComponentName = throw IllegalStateException("Not allowed in background.")
            }, host.module.appContext.currentActivity)
        }
        assertThrows(IllegalStateException::class.java) { refusing.call("enable", payload) }
        assertEquals(false, host.status()["enabled"])

        host.call("enable", payload)
        assertEquals(payload, GateSecrets(host.app).load())
        assertTrue(GateConnectorService.running)
        // A second enable with another deviceId while the service runs is refused, and the saved
        // payload stays as it was.
        assertThrows(IllegalStateException::class.java) { host.call("enable", json("deviceId", 8)) }
        assertEquals(payload, GateSecrets(host.app).load())
    }

    @Test
    fun disableClearsTheSettingsAndStopsTheService() {
        host.call("enable", start())
        host.call("disable")
        assertNull(host.service)
        // lastSync and deviceId are dropped from the comparison, so it checks only running,
        // enabled and message.
        assertEquals(mapOf("running" to false, "enabled" to false, "message" to STOPPED), host.status() - "lastSync" - "deviceId")
    }

    @Test
    fun resumeRestartsTheSameAccountAndDropsAnother() {
        val payload = JSONObject(start())
        host.call("enable", payload.toString())
        // Closing the host destroys the service but leaves the saved payload, which resume then
        // works from.
        host.close()
        // Without an open activity, resume does not start the service even for the matching
        // company and token.
        GateHost(openActivity = false).call("resume", "iron-temple", payload.getString("token"))
        assertFalse(GateConnectorService.running)
        host.call("resume", "iron-temple", payload.getString("token"))
        assertTrue(GateConnectorService.running)
        // A resume for another company stops the connector and leaves it disabled.
        host.call("resume", "other-gym", payload.getString("token"))
        assertEquals(mapOf("running" to false, "enabled" to false), host.status().filterKeys { it in setOf("running", "enabled") })
    }

    @Test
    fun statusReportsOffThenTheConnectedDevice() {
        // Before any enable, status gives these exact defaults, with lastSync as a Long 0.
        assertEquals(mapOf("running" to false, "enabled" to false, "message" to "Phone connector is off.", "lastSync" to 0L, "deviceId" to 0), host.status())
        host.call("enable", start())
        val status = connected()
        assertEquals(listOf(true, true, 7), listOf(status["running"], status["enabled"], status["deviceId"]))
        // lastSync is epoch milliseconds, so a sync made in this test falls within the last
        // minute.
        assertTrue(status["lastSync"] as Long > System.currentTimeMillis() - 60_000)
    }

    @Test
    fun serviceStopsOnItsStopActionOrWithoutSettings() {
        host.call("enable", start())
        // The service exists here because host.call ran Android's part after enable.
        val notification = shadowOf(host.service!!.get()).lastForegroundNotification
        assertEquals("Stop", notification.actions.single().title)
        // Firing the notification's only action and then running Android's part must destroy the
        // service and leave the stopped status.
        notification.actions.single().actionIntent.send()
        host.android()
        assertNull(host.service)
        assertEquals(mapOf("running" to false, "enabled" to false, "message" to STOPPED), host.status() - "lastSync" - "deviceId")

        // A start without saved settings makes the service stop itself; host.android() sees
        // isStoppedBySelf and destroys it.
        host.app.startService(Intent(host.app, GateConnectorService::class.java))
        host.android()
        assertNull(host.service)
        assertFalse(GateConnectorService.running)
    }

    @Test
    fun cycleWaitsForWifiThenVerifiesTheTerminal() {
        val payload = JSONObject(start())
        val manager = host.app.getSystemService(ConnectivityManager::class.java)
        // The real capabilities are kept so they can be restored after the Wi-Fi transport is
        // hidden.
        val wifi = manager.getNetworkCapabilities(host.wifi)
        // Empty capabilities make the network stop reporting Wi-Fi, so the cycle waits and sends
        // nothing to the cloud.
        shadowOf(manager).setNetworkCapabilities(host.wifi, ShadowNetworkCapabilities.newInstance())
        host.call("enable", payload.toString())
        host.await { it["message"] == "Waiting for gym Wi-Fi. Cloud changes remain queued." }
        assertTrue(cloud.received.isEmpty())

        // The service is destroyed before Wi-Fi is restored, so the resume below has to start it
        // again from the saved payload.
        host.close()
        shadowOf(manager).setNetworkCapabilities(host.wifi, wifi)
        host.call("resume", "iron-temple", payload.getString("token"))
        assertEquals(7, connected()["deviceId"])
    }

    @Test
    fun cycleRefusesATerminalWithAnotherSerial() {
        // The terminal keeps its own serial while the cloud expects OTHER1, so the cycle stops at
        // the serial check.
        host.call("enable", start("serial_number" to "OTHER1"))
        host.await { it["message"] == "Connected device serial (GT0042871) does not match expected terminal (OTHER1)." }
    }

    @Test
    fun commandsRunOnTheTerminalAndCompleteInTheCloud() {
        // c7 has a type the connector does not run. It must still be completed, with success false
        // and its claim_token echoed back.
        scenario.getJSONArray("commands").put(JSONObject().put("id", "c7").put("type", "open_door").put("claim_token", "k7").put("payload", JSONObject()))
        // The terminal's clock runs at +05:30 while its configured zone is UTC: the clock wins.
        host.call("enable", start("timezone" to "UTC"))
        connected()
        // completed is insertion-ordered, so this checks that commands finish in the cloud's
        // order, with the appended c7 last.
        assertEquals(listOf("c1", "c2", "c3", "c4", "c5", "c7"), cloud.completed.keys.toList())
        (1..5).forEach { assertEquals(true, cloud.completed.getValue("c$it").getBoolean("success")) }
        assertEquals("""{"success":false,"message":"Unsupported terminal command.","claim_token":"k7"}""", cloud.completed.getValue("c7").toString())
        val asha = terminal.users.getValue("M100")
        assertEquals("M100 - Asha Rao", asha.getString("name"))
        assertEquals("2026-01-01T05:30:00", asha.getJSONObject("Valid").getString("beginTime"))
        assertEquals("2000-01-01T00:00:00", terminal.users.getValue("M200").getJSONObject("Valid").getString("beginTime"))
        assertTrue(terminal.fingerprints.getValue("M100").isNotBlank())
        // The stored face bytes start with the JPEG start-of-image marker 0xFF 0xD8.
        assertEquals(listOf(0xff, 0xd8), terminal.faces.getValue("M100").take(2).map { it.toInt() and 0xff })
    }

    @Test
    fun anInterruptedCommandIsAcknowledgedFirstInTheNextCycle() {
        val commands = scenario.getJSONArray("commands")
        // Only the fourth command, c4, is kept. With scans and events emptied, the cycle stalls at
        // the enrollment step.
        scenario.put("commands", JSONArray().put(commands.getJSONObject(3)))
        settings.put("scans", JSONArray()).put("events", JSONArray())
        val payload = start()
        host.call("enable", payload)
        host.await { it["message"] == "Enrollment: ask the member to scan at the terminal." }
        host.call("disable")
        // The scan comes while the connector is off, so c4 stays claimed but uncompleted until the
        // next cycle.
        terminal.scan("face")
        Thread.sleep(1_000)

        host.call("enable", payload)
        connected()
        assertEquals(false, cloud.completed.getValue("c4").getBoolean("success"))
        // The body is cut at " {" and the route prefix removed, leaving method and path. The
        // failed c4 completion must come between the configuration fetch and the command fetch.
        assertEquals(
            listOf("GET /configuration", "POST /commands/c4/complete", "GET /commands"),
            cloud.received.takeLast(3).map { it.substringBefore(" {").replace("/api/gym/admin/iron-temple/phone-connector/7", "") },
        )
    }

    @Test
    fun repairSyncUploadsMorePagesThanACycle() {
        val commands = scenario.getJSONArray("commands")
        // Only the fifth command, c5, the repair, is kept. The 95 events are one minute apart,
        // from 60 to 5,700 seconds old.
        scenario.put("commands", JSONArray().put(commands.getJSONObject(4)))
        events(*IntArray(95) { 60 + it * 60 })
        host.call("enable", start())
        connected()
        assertEquals("Attendance repair completed by phone.", cloud.completed.getValue("c5").getString("message"))
        assertEquals(95, cloud.events.size)
    }

    @Test
    fun eventsUploadPageByPageAndRemoteChecksGetTheCloudsAnswer() {
        scenario.put("commands", JSONArray())
        // Indexes 29 to 31 are the remote checks. Each gets the listed member, and every other
        // event uses M100.
        val checks = mapOf(29 to "M100", 30 to "M900", 31 to "M100")
        // The first 29 events are 600 to 628 seconds old. They are followed by three checks 1, 2
        // and 300 seconds old.
        events(*IntArray(29) { 600 + it } + intArrayOf(1, 2, 300)) { index ->
            JSONObject().put("employeeNoString", checks[index] ?: "M100").put("remoteCheck", index in checks)
        }
        host.call("enable", start())
        connected()
        assertEquals(32, cloud.events.size)
        // Of the three remote checks, the terminal records exactly two answers: one success and
        // one failed.
        assertEquals(mapOf(30L to "success", 31L to "failed"), terminal.remoteChecks.mapValues { it.value.getString("checkResult") })
    }

    @Test
    fun errorsLeaveTheirMessageInStatus() {
        val payload = JSONObject(start())
        // A stale token makes the cloud answer 401, which the service reports with the
        // Authorization check prefix.
        host.call("enable", JSONObject(payload.toString()).put("token", "stale").toString())
        host.await { it["message"] == "Authorization check: Phone authorization expired. Pair again." }
        host.call("disable")
        host.call("enable", JSONObject(payload.toString()).put("company", "other-gym").toString())
        host.await { it["message"] == "Cloud request failed (HTTP 404)." }
        host.call("disable")
        // With the terminal closed, the cycle reports a reconnect wait instead of failing for
        // good.
        terminal.close()
        host.call("enable", payload.toString())
        host.await { it["message"] == "Terminal or internet unavailable. Waiting to reconnect." }
    }

    private companion object {
        const val CONNECTED = "Connected to gym terminal. Automatic sync is active."
        const val STOPPED = "Phone connector stopped. Open FitNexa Pro to resume."
    }
}
