/*
 * Runs a foreground service that repeatedly links a cloud connector endpoint to a gate terminal
 * reached over the phone's Wi-Fi network. Each cycle loads the stored credentials, verifies the
 * terminal, sends any leftover command acknowledgement, executes pending cloud commands and
 * uploads terminal attendance events in paged search windows. State that must survive a crash or
 * stop (the pending acknowledgement, the event cursor and the open window) is committed to a
 * preferences file keyed by a hash of the endpoint URL, so the next cycle resumes from it. The
 * stopped flag and the stored secret are rechecked between steps, and failures set a backoff time
 * that later ticks respect.
 */
package expo.modules.fitnexagate

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.ServiceInfo
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.os.IBinder
import android.os.PowerManager
import org.json.JSONArray
import org.json.JSONObject
import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.SocketTimeoutException
import java.security.MessageDigest
import java.time.Duration
import java.time.Instant
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

class GateConnectorService : Service() {
    /**
     * A single thread, so cycles never overlap and only one cycle at a time writes the
     * per-endpoint queue.
     */
    private val worker = Executors.newSingleThreadScheduledExecutor()
    /**
     * Keeps repeated onStartCommand calls on the same instance from scheduling a second cycle
     * loop.
     */
    private var started = false
    /**
     * Volatile because onDestroy sets it while the worker thread reads it between steps.
     */
    @Volatile private var stopped = false
    /**
     * Epoch millis before which cycle returns at once; only the error handlers in cycle set it.
     */
    private var nextAttempt = 0L
    /**
     * Holds the last status message, the lastSync time and the device id.
     */
    private val prefs by lazy { getSharedPreferences("fitnexa-gate-status", MODE_PRIVATE) }
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        // The channel must exist before startForeground posts a notification on it.
        val channel = NotificationChannel(CHANNEL, "Phone gate connector", NotificationManager.IMPORTANCE_LOW)
        getSystemService(NotificationManager::class.java).createNotificationChannel(channel)
    }

    /**
     * Tapping opens the app's launch activity when there is one, and the Stop action sends the
     * STOP intent back to this service.
     */
    private fun notification(message: String): Notification {
        val open = packageManager.getLaunchIntentForPackage(packageName)
        val pendingFlags = PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        val builder = Notification.Builder(this, CHANNEL)
            .setSmallIcon(android.R.drawable.stat_notify_sync)
            .setContentTitle("FitNexa Pro · Gate connector")
            .setContentText(message)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
        if (open != null) builder.setContentIntent(PendingIntent.getActivity(this, 0, open, pendingFlags))
        val stop = Intent(this, GateConnectorService::class.java).setAction("STOP")
        builder.addAction(Notification.Action.Builder(null, "Stop", PendingIntent.getService(this, 1, stop, pendingFlags)).build())
        return builder.build()
    }

    /**
     * Dropped once stopped so a late worker step cannot replace the stopped message written in
     * onDestroy; reposting under NOTICE replaces the foreground notification.
     */
    private fun status(message: String, synced: Boolean = false) {
        if (stopped) return
        prefs.edit().putString("message", message).apply()
        if (synced) prefs.edit().putLong("lastSync", System.currentTimeMillis()).apply()
        getSystemService(NotificationManager::class.java).notify(NOTICE, notification(message))
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // STOP also wipes the stored secret, which makes every later secret check in cycle and in
        // the terminal's continue predicate fail.
        if (intent?.action == "STOP" || GateSecrets(this).load() == null) {
            GateSecrets(this).clear()
            stopSelf()
            return START_NOT_STICKY
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) startForeground(NOTICE, notification("Checking gym Wi-Fi…"), ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE)
        else startForeground(NOTICE, notification("Checking gym Wi-Fi…"))
        running = true
        if (!started) {
            started = true
            // Fixed delay: the first cycle runs at once and each later one starts 8 s after the
            // previous one ends, so a long sync never queues extra runs.
            worker.scheduleWithFixedDelay({ cycle() }, 0, 8, TimeUnit.SECONDS)
        }
        return START_STICKY
    }

    private fun cycle() {
        // Example: a generic error sets nextAttempt 10 s ahead; the tick 8 s later returns here
        // and the following tick runs.
        if (stopped || System.currentTimeMillis() < nextAttempt) return
        val power = getSystemService(Context.POWER_SERVICE) as PowerManager
        // Created every cycle but acquired only once Wi-Fi is found, so the finally block releases
        // it only if held.
        val wake = power.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "$packageName:phone-gate")
        try {
        val secret = GateSecrets(this).load() ?: run {
            stopSelf(); return
        }
        val config = JSONObject(secret)
        val manager = getSystemService(ConnectivityManager::class.java)
        // Takes the first network with Wi-Fi transport; the terminal is reached through that
        // network object.
        @Suppress("DEPRECATION")
        val network = manager.allNetworks.firstOrNull { item ->
            manager.getNetworkCapabilities(item)?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true
        }
        if (network == null) {
            status("Waiting for gym Wi-Fi. Cloud changes remain queued.")
            return
        }
        // The timeout of 210,000 ms (3.5 minutes) makes the lock lapse even if a step hangs.
        wake.acquire(3 * 60 * 1000L + 30_000L)
        // Trailing slashes are trimmed so the path joins with one slash; a non-integer deviceId
        // makes getInt throw, which backs off the cycle.
        val base = config.getString("baseUrl").trimEnd('/') + "/api/gym/admin/" +
            config.getString("company") + "/phone-connector/" + config.getInt("deviceId")
        val token = config.getString("token")
        // The predicate lets the terminal abandon long work once the service stops or the secret
        // is cleared.
        val terminal = GateTerminal(
            cloud(base, token, "/configuration"),
            network,
            { !stopped && GateSecrets(this).load() != null }
        )
        terminal.verify()
        // Rechecked because verify may take long enough for a stop request to arrive.
        if (stopped || GateSecrets(this).load() == null) return
        prefs.edit().putInt("deviceId", config.getInt("deviceId")).apply()
        // Hashing the full base URL gives each company and device endpoint its own queue file, so
        // another endpoint's cursor or pending acknowledgement is never reused.
        val identity = MessageDigest.getInstance("SHA-256")
            .digest(base.toByteArray())
            .joinToString("") { "%02x".format(it) }
        val queue = getSharedPreferences("fitnexa-gate-$identity", MODE_PRIVATE)
        val cloudCall = { path: String, body: JSONObject? -> cloud(base, token, path, body) }

        // An acknowledgement left by an earlier cycle is sent first; 409 and 404 count as already
        // handled, and any other error aborts the cycle with the acknowledgement kept for retry.
        queue.getString("ack", null)?.let { saved ->
            val acknowledgement = JSONObject(saved)
            try {
                cloudCall("/commands/${acknowledgement.getString("id")}/complete", acknowledgement.getJSONObject("result"))
            } catch (error: GateHttpError) {
                if (error.status != 409 && error.status != 404) throw error
            }
            // commit writes synchronously, so the removal is on disk before new commands are
            // taken.
            queue.edit().remove("ack").commit()
        }

        val commands = cloudCall("/commands", null).getJSONArray("commands")
        for (index in 0 until commands.length()) {
            if (stopped) return
            val command = commands.getJSONObject(index)
            val expires = command.optString("expires_at")
            // Commands whose expiry is at or before now are skipped without acknowledgement; a
            // malformed timestamp throws and backs off the whole cycle by 10 s.
            if (expires.isNotBlank() && expires != "null" && !Instant.parse(expires).isAfter(Instant.now())) continue
            val type = command.optString("type")
            status(if (type.startsWith("enroll_")) "Enrollment: ask the member to scan at the terminal." else "Updating gate membership permissions…")
            // A failure acknowledgement is committed before execution, so if the process dies
            // mid-command the next cycle reports this message instead of leaving the command open.
            val message = "Phone sync was interrupted. Verify terminal state before requesting enrollment again."
            val failure = JSONObject().put("success", false).put("claim_token", command.getString("claim_token")).put("message", message)
            queue.edit().putString("ack", JSONObject().put("id", command.getString("id")).put("result", failure).toString()).commit()
            val result = try {
                if (command.getString("type") == "repair_sync") {
                    val requested = command.getJSONObject("payload").optString("since")
                    // A missing or "null" since value defaults to 24 hours before now.
                    val since = if (requested.isBlank() || requested == "null") Instant.now().minusSeconds(86_400).toString() else requested
                    // Validates the timestamp before it becomes the cursor.
                    Instant.parse(since)
                    // Removing the window makes syncEvents open a fresh search from the new
                    // cursor.
                    queue.edit().putString("cursor", since).remove("window").commit()
                    syncEvents(terminal, queue, cloudCall, true)
                    JSONObject().put("success", true).put("message", "Attendance repair completed by phone.")
                } else {
                    terminal.execute(command)
                }
            } catch (error: Exception) {
                // A failing command becomes an unsuccessful result instead of aborting the loop.
                JSONObject().put("success", false).put("message", safeMessage(error))
            }
            result.put("claim_token", command.getString("claim_token"))
            // The real result replaces the provisional failure; if the service stops right after,
            // the next cycle sends it.
            queue.edit().putString("ack", JSONObject().put("id", command.getString("id")).put("result", result).toString()).commit()
            if (stopped) return
            cloudCall("/commands/${command.getString("id")}/complete", result)
            queue.edit().remove("ack").commit()
        }
        if (stopped) return
        // Event sync failures do not fail the cycle, but the status reports them and the last
        // sync time stays.
        try {
            syncEvents(terminal, queue, cloudCall)
        } catch (error: Exception) {
            // The saved window and cursor let the next cycle resume the event sync.
            status(safeMessage(error))
            return
        }
        status("Connected to gym terminal. Automatic sync is active.", synced = true)
        } catch (error: GateHttpError) {
            // Backoff is 30 s for 401 or 403, 60 s for 429, 15 s for other HTTP statuses and 10 s
            // for any other error.
            if (error.status == 401 || error.status == 403) {
                nextAttempt = System.currentTimeMillis() + 30_000
                status("Authorization check: ${safeMessage(error)}")
            } else {
                nextAttempt = System.currentTimeMillis() + if (error.status == 429) 60_000 else 15_000
                status(safeMessage(error))
            }
        } catch (error: Exception) {
            nextAttempt = System.currentTimeMillis() + 10_000
            status(safeMessage(error))
        } finally {
            if (wake.isHeld) wake.release()
        }
    }

    /**
     * Uses GET when there is no body and POST with the JSON body otherwise, always passing the
     * token.
     */
    private fun cloud(base: String, token: String, path: String, body: JSONObject? = null): JSONObject {
        val response = GateHttp.request(
            "$base$path",
            if (body == null) "GET" else "POST",
            body?.toString()?.toByteArray(),
            token = token
        )
        return response.json()
    }

    private fun syncEvents(
        terminal: GateTerminal,
        queue: SharedPreferences,
        cloud: (String, JSONObject?) -> JSONObject,
        repair: Boolean = false
    ) {
        // A saved window means an earlier cycle stopped mid-search, so its start, end, position
        // and search id are reused.
        val saved = queue.getString("window", null)
        val window = if (saved != null) JSONObject(saved) else {
            // With no cursor the window covers the last 24 hours; the start is moved 5 s before
            // the cursor so events at the boundary are requested again.
            val cursor = queue.getString("cursor", null) ?: Instant.now().minusSeconds(86_400).toString()
            JSONObject()
                .put("start", Instant.parse(cursor).minusSeconds(5).toString())
                .put("end", Instant.now().toString())
                .put("position", 0)
                .put("search", "crm${System.currentTimeMillis()}")
                .also { queue.edit().putString("window", it.toString()).commit() }
        }
        // Normal cycles read at most 2 pages and leave the window saved for the next cycle; repair
        // reads up to 12.
        val maxPages = if (repair) 12 else 2
        for (page in 0 until maxPages) {
            if (stopped) return
            val position = window.getInt("position")
            val response = terminal.events(
                window.getString("start"),
                window.getString("end"),
                position,
                window.getString("search")
            )
            // The list key may be in either case, and a single event may come as an object, so
            // both become an array.
            val items: JSONArray = when (val raw = response.opt("InfoList") ?: response.opt("infoList")) {
                is JSONArray -> raw
                is JSONObject -> JSONArray().put(raw)
                null, JSONObject.NULL -> JSONArray()
                else -> throw IllegalStateException("Invalid terminal event list.")
            }
            val reported = if (response.has("numOfMatches")) response.getInt("numOfMatches") else null
            // Throwing leaves the saved position unchanged, so the same page is requested again on
            // a later cycle.
            if (reported != null && reported != items.length()) {
                throw IllegalArgumentException("Terminal event count mismatch; retrying.")
            }
            val total = response.optInt("totalMatches", 0)
            // An empty page while position is below totalMatches means the search ended early.
            if (items.length() == 0 && position < total) {
                throw IllegalStateException("Terminal event search ended early; retrying.")
            }
            if (items.length() > 0) {
                val normalized = JSONArray()
                for (index in 0 until items.length()) normalized.put(GateTerminal.normalize(items.getJSONObject(index)))
                val imported = cloud("/events/batch", JSONObject().put("events", normalized))
                val results = imported.getJSONArray("results")
                // Counts must match and every result must be accepted, otherwise the cursor does
                // not advance and the page is sent again.
                val allAccepted = results.length() == normalized.length() &&
                    (0 until results.length()).all { results.getJSONObject(it).optBoolean("accepted") }
                if (!allAccepted) throw IllegalArgumentException("Cloud did not acknowledge all attendance events.")
                for (index in 0 until normalized.length()) {
                    val event = normalized.getJSONObject(index)
                    val meta = event.getJSONObject("meta")
                    val age = Duration.between(Instant.parse(event.getString("occurred_at")), Instant.now()).seconds
                    // Only remote_check events with a serial number and aged 0 to 14 s get a
                    // decision pushed back; results match events by index.
                    if (meta.optBoolean("remote_check") && !meta.isNull("serial_no") && age in 0..14) {
                        val result = results.getJSONObject(index)
                        terminal.confirm(
                            meta.getLong("serial_no"),
                            result.optString("decision") == "grant",
                            result.optString("message")
                        )
                    }
                }
            }
            val scanned = position + items.length()
            // Example: total 45; page one has 30 items, scanned 30 < 45, so position 30 is saved;
            // page two has 15, scanned 45 ≥ 45, so the cursor moves to the window end. With no
            // total, fewer than 30 items ends the window.
            if (items.length() == 0 || (total > 0 && scanned >= total) || (total == 0 && items.length() < 30)) {
                queue.edit().putString("cursor", window.getString("end")).remove("window").commit()
                return
            }
            window.put("position", scanned)
            queue.edit().putString("window", window.toString()).commit()
        }
        // The window stays saved, so later normal cycles continue it.
        if (repair) throw IllegalStateException("Repair window is large. Background catch-up will continue; check event history.")
    }

    /**
     * HTTP, argument and state messages are cut to 180 characters; network errors and all others
     * get fixed text.
     */
    private fun safeMessage(error: Exception): String = when (error) {
        is GateHttpError -> error.message?.take(180).orEmpty()
        is SocketTimeoutException, is ConnectException, is NoRouteToHostException ->
            "Terminal or internet unavailable. Waiting to reconnect."
        is IllegalArgumentException, is IllegalStateException -> error.message?.take(180).orEmpty()
        else -> "Sync paused. Check gym Wi-Fi, terminal address and internet."
    }

    override fun onDestroy() {
        // Set first so status calls still running on the worker are ignored; shutdownNow then
        // interrupts the worker.
        stopped = true
        running = false
        worker.shutdownNow()
        // Written directly because status would skip it once stopped.
        prefs.edit().putString("message", "Phone connector stopped. Open FitNexa Pro to resume.").apply()
        stopForeground(STOP_FOREGROUND_REMOVE)
        super.onDestroy()
    }

    companion object {
        private const val CHANNEL = "fitnexa-phone-gate"
        private const val NOTICE = 7201
        /**
         * Volatile so other threads see whether the service is active.
         */
        @Volatile var running = false
    }
}
