// Stand-in for the gym's access-control terminal (a device): ISAPI over HTTP on 127.0.0.1 with
// Digest login (MD5, qop auth), written from GateTerminal's calls. It keeps users with their
// validity, fingerprints, faces, its own events and the answers to its remote checks; a capture
// waits for a member's scan (scan()).
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.time.Instant
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter.ISO_OFFSET_DATE_TIME
import java.time.temporal.ChronoUnit
import java.util.Base64
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit
import javax.imageio.ImageIO

/**
 * settings holds username, password, serial_number and timezone (its clock's zone); events its
 * events, each with major, minor, secondsAgo and optionally employeeNoString,
 * currentVerifyMode and remoteCheck; scans the finger and face scans that members make at once.
 */
class GymTerminal(private val settings: JSONObject) : AutoCloseable {
    private val zone = ZoneId.of(settings.getString("timezone"))
    private val realm = "gate-terminal"
    private val nonce = UUID.randomUUID().toString()
    val users = linkedMapOf<String, JSONObject>()
    val fingerprints = linkedMapOf<String, String>()
    val faces = linkedMapOf<String, ByteArray>()
    val remoteChecks = linkedMapOf<Long, JSONObject>()
    val events = JSONArray()
    private val scans = mapOf("finger" to Semaphore(0), "face" to Semaphore(0))
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    val port get() = server.address.port

    init {
        val now = Instant.now().truncatedTo(ChronoUnit.SECONDS)
        val given = settings.optJSONArray("events") ?: JSONArray()
        for (index in 0 until given.length()) {
            val event = JSONObject(given.getJSONObject(index).toString())
            val time = now.minusSeconds(event.remove("secondsAgo").toString().toLong())
            events.put(event.put("serialNo", index + 1).put("time", ISO_OFFSET_DATE_TIME.format(time.atZone(zone))))
        }
        settings.optJSONArray("scans")?.let { for (index in 0 until it.length()) scan(it.getString(index)) }
        server.createContext("/") { exchange -> exchange.use { handle(it) } }
        server.executor = Executors.newCachedThreadPool()
        server.start()
    }

    /** A member puts a finger or a face to the reader; the next capture of that kind takes it. */
    fun scan(kind: String) = scans.getValue(kind).release()

    private fun handle(exchange: HttpExchange) {
        val body = exchange.requestBody.readBytes()
        if (!signed(exchange)) {
            exchange.responseHeaders.set("WWW-Authenticate", "Digest realm=\"$realm\", qop=\"auth\", nonce=\"$nonce\", algorithm=MD5")
            return reply(exchange, 401, status(4, "Invalid Operation", "notAuthenticated"))
        }
        val text = body.toString(Charsets.UTF_8)
        synchronized(this) {
            when ("${exchange.requestMethod} ${exchange.requestURI.path}") {
                "GET /ISAPI/System/deviceInfo" -> reply(exchange, 200, JSONObject().put("DeviceInfo",
                    JSONObject().put("deviceName", "Gate").put("serialNumber", settings.getString("serial_number"))))
                "GET /ISAPI/System/time" -> reply(exchange, 200,
                    "<Time><timeMode>NTP</timeMode><localTime>${ISO_OFFSET_DATE_TIME.format(OffsetDateTime.now(zone).truncatedTo(ChronoUnit.SECONDS))}</localTime></Time>",
                    "application/xml")
                "POST /ISAPI/AccessControl/UserInfo/Record" -> saveUser(exchange, JSONObject(text).getJSONObject("UserInfo"), false)
                "PUT /ISAPI/AccessControl/UserInfo/Modify" -> saveUser(exchange, JSONObject(text).getJSONObject("UserInfo"), true)
                "POST /ISAPI/AccessControl/FingerPrint/SetUp" -> {
                    val finger = JSONObject(text).getJSONObject("FingerPrintCfg")
                    if (finger.getString("employeeNo") !in users) return reply(exchange, 400, status(6, "Invalid Content", "employeeNoNotFound"))
                    fingerprints[finger.getString("employeeNo")] = finger.getString("fingerData")
                    reply(exchange, 200, status(1, "OK"))
                }
                "POST /ISAPI/Intelligent/FDLib/FaceDataRecord" -> {
                    val boundary = "--" + exchange.requestHeaders.getFirst("Content-Type").substringAfter("boundary=")
                    val parts = body.toString(Charsets.ISO_8859_1).split(boundary).map { it.substringAfter("\r\n\r\n").removeSuffix("\r\n") }
                    val record = JSONObject(parts[1])
                    val image = parts[2].toByteArray(Charsets.ISO_8859_1)
                    if (record.getString("FPID") !in users || ImageIO.read(image.inputStream()) == null) {
                        return reply(exchange, 400, status(6, "Invalid Content", "badFaceData"))
                    }
                    faces[record.getString("FPID")] = image
                    reply(exchange, 200, status(1, "OK"))
                }
                "POST /ISAPI/AccessControl/AcsEvent" -> search(exchange, JSONObject(text).getJSONObject("AcsEventCond"))
                "PUT /ISAPI/AccessControl/remoteCheck" -> {
                    val answer = JSONObject(text).getJSONObject("RemoteCheck")
                    remoteChecks[answer.getLong("serialNo")] = answer
                    reply(exchange, 200, status(1, "OK"))
                }
                else -> null
            }
        } ?: capture(exchange)
    }

    /** Captures block until a member scans (or 20 s pass), outside the lock. */
    private fun capture(exchange: HttpExchange) {
        val kind = when ("${exchange.requestMethod} ${exchange.requestURI.path}") {
            "POST /ISAPI/AccessControl/CaptureFingerPrint" -> "finger"
            "POST /ISAPI/AccessControl/CaptureFaceData" -> "face"
            else -> return reply(exchange, 404, status(4, "Invalid Operation", "notSupport"))
        }
        val scanned = scans.getValue(kind).tryAcquire(20, TimeUnit.SECONDS)
        if (kind == "finger") {
            // The template is the Base64 of a random UUID, so it comes from no finger at all and
            // differs on every capture, even for the same member; a real reader returns data taken
            // from the scanned print.
            val template = Base64.getEncoder().encodeToString(UUID.randomUUID().toString().toByteArray())
            val data = if (scanned) "<fingerData>$template</fingerData>" else ""
            return reply(exchange, 200, "<CaptureFingerPrint><fingerNo>1</fingerNo>$data</CaptureFingerPrint>", "application/xml")
        }
        if (!scanned) return reply(exchange, 200, "<CaptureFaceData><captureProgress>0</captureProgress></CaptureFaceData>", "application/xml")
        val photo = ByteArrayOutputStream()
        // The face photo is always a blank black 64×64 JPEG, whoever stands at the reader, unlike
        // a real camera capture, which returns the image it took.
        ImageIO.write(BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB), "jpg", photo)
        reply(exchange, 200, photo.toByteArray(), "image/jpeg")
    }

    private fun saveUser(exchange: HttpExchange, user: JSONObject, modify: Boolean) {
        val id = user.getString("employeeNo")
        if (!modify && id in users) return reply(exchange, 400, status(6, "Invalid Content", "employeeNoAlreadyExist"))
        if (modify && id !in users) return reply(exchange, 400, status(6, "Invalid Content", "employeeNoNotFound"))
        users[id] = user
        reply(exchange, 200, status(1, "OK"))
    }

    private fun search(exchange: HttpExchange, condition: JSONObject) {
        val start = condition.optString("startTime").takeIf { it.isNotEmpty() }?.let { OffsetDateTime.parse(it).toInstant() }
        val end = condition.optString("endTime").takeIf { it.isNotEmpty() }?.let { OffsetDateTime.parse(it).toInstant() }
        val matches = (0 until events.length()).map { events.getJSONObject(it) }.filter { event ->
            val time = OffsetDateTime.parse(event.getString("time")).toInstant()
            (start == null || !time.isBefore(start)) && (end == null || !time.isAfter(end)) &&
                condition.optInt("major").let { it == 0 || it == event.getInt("major") } &&
                condition.optInt("minor").let { it == 0 || it == event.getInt("minor") }
        }
        val position = condition.getInt("searchResultPosition")
        val page = matches.drop(position).take(condition.getInt("maxResults"))
        reply(exchange, 200, JSONObject().put("AcsEvent", JSONObject()
            .put("searchID", condition.getString("searchID"))
            .put("numOfMatches", page.size)
            .put("totalMatches", matches.size)
            .put("InfoList", JSONArray(page))))
    }

    /** Checks the Digest Authorization header against the user, password, method and URI. */
    private fun signed(exchange: HttpExchange): Boolean {
        val header = exchange.requestHeaders.getFirst("Authorization") ?: return false
        val values = Regex("(\\w+)=(?:\"([^\"]*)\"|([^,\\s]+))").findAll(header.removePrefix("Digest ")).associate {
            it.groupValues[1] to it.groupValues[2].ifEmpty { it.groupValues[3] }
        }
        fun md5(value: String) = MessageDigest.getInstance("MD5").digest(value.toByteArray()).joinToString("") { "%02x".format(it) }
        val ha1 = md5("${settings.getString("username")}:$realm:${settings.getString("password")}")
        val ha2 = md5("${exchange.requestMethod}:${exchange.requestURI}")
        return values["username"] == settings.getString("username") && values["nonce"] == nonce &&
            values["uri"] == exchange.requestURI.toString() && values["qop"] == "auth" &&
            values["response"] == md5("$ha1:$nonce:${values["nc"]}:${values["cnonce"]}:auth:$ha2")
    }

    private fun status(code: Int, text: String, sub: String = "ok") =
        JSONObject().put("statusCode", code).put("statusString", text).put("subStatusCode", sub)

    override fun close() = server.stop(0)
}
