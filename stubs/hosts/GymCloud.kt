// Stand-in for the gym cloud, the server that commands the phone connector: HTTPS on localhost
// under /api/gym/admin/<company>/phone-connector/<deviceId>, written from GateConnectorService's
// calls. Its self-signed certificate, made by the JDK's keytool at start, is trusted by this JVM.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyStore
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory

/**
 * From a scenario: connector (token, company, deviceId), terminal (its settings, answered with
 * terminalPort), commands (queued) and allowed (external refs whose remote checks are granted).
 */
class GymCloud(scenario: JSONObject, terminalPort: Int) : AutoCloseable {
    private val account = scenario.getJSONObject("connector")
    private val configuration = JSONObject(
        scenario.getJSONObject("terminal"),
        arrayOf("host", "username", "password", "serial_number", "timezone"),
    ).put("port", terminalPort)
    private val commands = scenario.optJSONArray("commands")?.let { list -> (0 until list.length()).map { list.getJSONObject(it) } }.orEmpty()
    private val allowed = scenario.optJSONArray("allowed")?.let { list -> (0 until list.length()).map { list.getString(it) } }.orEmpty()
    val completed = linkedMapOf<String, JSONObject>()
    val events = linkedMapOf<String, JSONObject>()
    val received = mutableListOf<String>()
    private val server = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    val baseUrl get() = "https://localhost:${server.address.port}"
    val payload get() = JSONObject(account.toString()).put("baseUrl", baseUrl).toString()

    init {
        val context = trustedContext()
        server.httpsConfigurator = HttpsConfigurator(context)
        HttpsURLConnection.setDefaultSSLSocketFactory(context.socketFactory)
        server.createContext("/") { exchange -> exchange.use { handle(it) } }
        server.start()
    }

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
        received += "${exchange.requestMethod} $path $body".trim()
        val base = "/api/gym/admin/${account.getString("company")}/phone-connector/${account.getInt("deviceId")}"
        if (exchange.requestHeaders.getFirst("X-GYM-ADMIN-TOKEN") != account.getString("token")) {
            return reply(exchange, 401, JSONObject().put("error", "Invalid admin token."))
        }
        if (!path.startsWith("$base/")) return reply(exchange, 404, JSONObject().put("error", "Unknown company or device."))
        val route = exchange.requestMethod + " " + path.removePrefix(base)
        val complete = Regex("POST /commands/([^/]+)/complete").matchEntire(route)
        when {
            route == "GET /configuration" -> reply(exchange, 200, configuration)
            route == "GET /commands" -> reply(exchange, 200, JSONObject().put("commands", JSONArray(commands.filter { it.getString("id") !in completed })))
            complete != null -> {
                val id = complete.groupValues[1]
                val command = commands.firstOrNull { it.getString("id") == id }
                    ?: return reply(exchange, 404, JSONObject().put("error", "Unknown command."))
                val result = JSONObject(body)
                if (id in completed || result.optString("claim_token") != command.getString("claim_token")) {
                    return reply(exchange, 409, JSONObject().put("error", "Command already completed or claimed elsewhere."))
                }
                completed[id] = result
                reply(exchange, 200, JSONObject().put("ok", true))
            }
            route == "POST /events/batch" -> {
                val batch = JSONObject(body).getJSONArray("events")
                val results = JSONArray()
                for (index in 0 until batch.length()) {
                    val event = batch.getJSONObject(index)
                    events.putIfAbsent(event.getString("device_event_id"), event)
                    val result = JSONObject().put("accepted", true)
                    if (event.getJSONObject("meta").optBoolean("remote_check")) {
                        val grant = event.optString("external_ref") in allowed
                        result.put("decision", if (grant) "grant" else "deny").put("message", if (grant) "Welcome" else "Membership inactive")
                    }
                    results.put(result)
                }
                reply(exchange, 200, JSONObject().put("results", results))
            }
            else -> reply(exchange, 404, JSONObject().put("error", "Not found."))
        }
    }

    override fun close() = server.stop(0)

    private companion object {
        /** A self-signed localhost key made by keytool, serving the server and trusted by clients. */
        fun trustedContext(): SSLContext {
            val file = File.createTempFile("gym-cloud", ".p12").apply { delete(); deleteOnExit() }
            val password = "stand-in"
            val keytool = ProcessBuilder(
                File(System.getProperty("java.home"), "bin/keytool").path, "-genkeypair", "-alias", "cloud",
                "-keyalg", "RSA", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-validity", "2",
                "-storetype", "PKCS12", "-keystore", file.path, "-storepass", password, "-keypass", password,
            ).redirectErrorStream(true).start()
            check(keytool.waitFor() == 0) { keytool.inputStream.readBytes().toString(Charsets.UTF_8) }
            val store = KeyStore.getInstance("PKCS12").apply { file.inputStream().use { load(it, password.toCharArray()) } }
            val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(store, password.toCharArray()) }
            val trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(store) }
            return SSLContext.getInstance("TLS").apply { init(keys.keyManagers, trust.trustManagers, null) }
        }
    }
}

/** Sends an answer: JSON or text by default, or raw bytes; shared by the stand-ins. */
internal fun reply(exchange: HttpExchange, status: Int, body: Any, type: String = "application/json") {
    val bytes = if (body is ByteArray) body else body.toString().toByteArray()
    exchange.responseHeaders.set("Content-Type", type)
    exchange.sendResponseHeaders(status, bytes.size.toLong())
    exchange.responseBody.write(bytes)
}
