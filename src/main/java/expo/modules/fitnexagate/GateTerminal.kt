/*
 * Wraps one network access-control terminal reached over a given Android Network. Construction
 * accepts only a private IPv4 host and a valid port. Every call goes out as authenticated HTTP
 * through GateHttp, and each call first checks the active callback, so stopping the connector
 * fails all later calls. verify() should run before execute() or events(), because it sets the
 * zone that local() and searchTime() use to turn instants into terminal wall-clock times; until
 * then that zone is UTC. The companion turns raw terminal event items into flat event records and
 * pulls single XML tag values out of text bodies.
 */
package expo.modules.fitnexagate

import android.net.Network
import org.json.JSONArray
import org.json.JSONObject
import java.time.Instant
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.UUID

/**
 * config must hold host, port, username and password, and may hold serial_number and timezone. The
 * active callback is polled before each terminal call.
 */
class GateTerminal(
    private val config: JSONObject,
    private val network: Network,
    private val active: () -> Boolean = { true },
) {
    private val host = config.getString("host")
    private val port = config.getInt("port")
    // Replaced only by verify(), so before that call all conversions use UTC.
    private var zone: ZoneId = ZoneId.of("UTC")

    init {
        // Only terminals on private LAN ranges (10/8, 172.16/12, 192.168/16) are accepted.
        val octets = host.split(".").map { it.toIntOrNull() ?: -1 }
        require(
            octets.size == 4 && octets.all { it in 0..255 } && (
                octets[0] == 10 ||
                    (octets[0] == 192 && octets[1] == 168) ||
                    (octets[0] == 172 && octets[1] in 16..31)
                )
        ) { "Terminal requires a private IPv4 address." }
        require(port in 1..65535)
    }

    private val isoFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssXXX")

    // Builds the URL from host, port and path, reads the credentials from config on each call and
    // takes the timeout in milliseconds. It throws IllegalStateException once the active callback
    // returns false.
    fun request(
        path: String,
        method: String = "GET",
        body: String? = null,
        type: String = "application/json",
        timeout: Int = 20000,
    ): GateResponse {
        check(active()) { "Phone connector stopped." }
        return GateHttp.request(
            "http://$host:$port$path",
            method,
            body?.toByteArray(),
            type,
            network,
            config.getString("username"),
            config.getString("password"),
            timeoutMs = timeout,
        )
    }

    fun verify() {
        // The serial comes from the DeviceInfo JSON object, or else from a serialNumber XML tag in
        // the raw field.
        val info = request("/ISAPI/System/deviceInfo?format=json").json()
        val device = info.optJSONObject("DeviceInfo")
        val serial = device?.optString("serialNumber")?.takeIf { it.isNotBlank() }
            ?: xml(info.optString("raw"), "serialNumber")
        // Example: an expected "abc123" matches a reported "DS-ABC123-01", because the reported
        // serial contains it when case is ignored.
        val expected = config.optString("serial_number", "").trim()
        // An empty expected serial skips this check. Otherwise the device must report a serial,
        // and a case-insensitive substring match in either direction is enough.
        require(expected.isEmpty() || serial.isNotEmpty() && (serial.contains(expected, true) || expected.contains(serial, true))) {
            "Connected device serial ($serial) does not match expected terminal ($expected)."
        }
        // A failed time request is tolerated here; the zone then comes from config.
        val time = try { request("/ISAPI/System/time").json() } catch (_: Exception) { null }
        val local = time?.optJSONObject("Time")?.optString("localTime")?.takeIf { it.isNotBlank() }
            ?: time?.optString("raw")?.let { xml(it, "localTime") }
        // A localTime that parses with an offset gives a fixed offset, which never shifts for
        // daylight saving. A missing value, or one without an offset, falls back to the configured
        // timezone, which defaults to Asia/Kolkata.
        zone = try {
            if (!local.isNullOrBlank()) OffsetDateTime.parse(local).offset
            else ZoneId.of(config.optString("timezone", "Asia/Kolkata"))
        } catch (_: Exception) {
            ZoneId.of(config.optString("timezone", "Asia/Kolkata"))
        }
    }

    // Renders the instant as wall-clock time in the terminal zone without an offset; with a +05:30
    // zone, 18:30 UTC becomes 00:00 of the next day.
    private fun local(value: String) =
        DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss").withZone(zone).format(Instant.parse(value))

    // Validates the command, then creates or updates the user record, then runs the biometric
    // enrollment the command kind asks for. Any failed step throws, so no success result is
    // returned.
    fun execute(command: JSONObject): JSONObject {
        val kind = command.getString("type")
        require(kind in listOf("sync_user", "set_user_access", "enroll_fingerprint", "enroll_face")) {
            "Unsupported terminal command."
        }
        val payload = command.getJSONObject("payload")
        val ref = payload.getString("external_ref")
        // The reference is 1 to 32 letters, digits, underscores or hyphens. It becomes the
        // employeeNo and the FPID, and it forms part of the returned device_reference.
        require(Regex("[A-Za-z0-9_-]{1,32}").matches(ref))
        // A disabled member gets a fixed one-day validity window in place of their own dates.
        val enabled = payload.optBoolean("access_enabled", true)
        // A blank valid_from, or the literal text "null", means the record starts now in the
        // terminal zone.
        val from = if (!enabled) "2000-01-01T00:00:00"
            else payload.optString("valid_from").takeIf { it.isNotBlank() && it != "null" }
                ?.let(::local) ?: local(Instant.now().toString())
        // A missing valid_until falls back to a fixed end time written directly as local time.
        val until = if (!enabled) "2000-01-02T00:00:00"
            else payload.optString("valid_until").takeIf { it.isNotBlank() && it != "null" }
                ?.let(::local) ?: "2037-12-31T23:59:59"
        // Example: member_code "M12" with a blank name gives "M12"; with both set, they are joined
        // as "M12 - " plus the name, cut to 32 characters. If both are blank, the reference is
        // used.
        val member = listOf(payload.optString("member_code"), payload.optString("name"))
            .filter { it.isNotBlank() && it != "null" }.joinToString(" - ").take(32)
        val name = member.ifEmpty { ref }
        // The user record grants door 1 under plan template 1, with local-time validity bounds.
        val user = JSONObject().put(
            "UserInfo",
            JSONObject()
                .put("employeeNo", ref)
                .put("name", name)
                .put("userType", "normal")
                .put("Valid", JSONObject().put("enable", true).put("beginTime", from).put("endTime", until).put("timeType", "local"))
                .put("doorRight", "1")
                .put("RightPlan", JSONArray().put(JSONObject().put("doorNo", 1).put("planTemplateNo", "1")))
        )
        // The record is created first. A 400, 409 or 422, or any error whose message mentions
        // "alreadyExist", is taken as an existing record and retried as a modify. Every other
        // failure is rethrown.
        try {
            request("/ISAPI/AccessControl/UserInfo/Record?format=json", "POST", user.toString()).acknowledged()
        } catch (error: GateHttpError) {
            if (error.status != 400 && error.status != 409 && error.status != 422 &&
                !error.message.orEmpty().contains("alreadyExist", true)) throw error
            // Modify receives the same body as the create; a failure here is not caught.
            request("/ISAPI/AccessControl/UserInfo/Modify?format=json", "PUT", user.toString()).acknowledged()
        }
        // The capture allows 90 seconds. The fingerprint is then stored under fingerPrintID 1 for
        // this reference.
        if (kind == "enroll_fingerprint") {
            val captured = request(
                "/ISAPI/AccessControl/CaptureFingerPrint?format=json",
                "POST",
                """<?xml version="1.0" encoding="UTF-8"?><CaptureFingerPrintCond version="2.0" xmlns="http://www.isapi.org/ver20/XMLSchema"><fingerNo>1</fingerNo></CaptureFingerPrintCond>""",
                "application/xml",
                90000,
            ).json()
            // The capture result may or may not be wrapped in a CaptureFingerPrint object, so both
            // shapes are read.
            val data = captured.optJSONObject("CaptureFingerPrint") ?: captured
            val finger = data.optString("fingerData").takeIf { it.isNotBlank() }
                ?: xml(data.optString("raw"), "fingerData")
            require(finger.isNotBlank()) { "No fingerprint captured. Ask the member to retry." }
            request(
                "/ISAPI/AccessControl/FingerPrint/SetUp?format=json",
                "POST",
                JSONObject().put(
                    "FingerPrintCfg",
                    JSONObject().put("employeeNo", ref)
                        .put("enableCardReader", JSONArray().put(1))
                        .put("fingerPrintID", 1)
                        .put("fingerType", "normalFP")
                        .put("fingerData", finger),
                ).toString(),
                timeout = 30000,
            ).acknowledged()
        }
        // The face capture asks for binary data and accepts it only if the bytes start with the
        // JPEG start marker FF D8.
        if (kind == "enroll_face") {
            val captured = request(
                "/ISAPI/AccessControl/CaptureFaceData",
                "POST",
                """<?xml version="1.0" encoding="UTF-8"?><CaptureFaceDataCond version="2.0" xmlns="http://www.isapi.org/ver20/XMLSchema"><captureInfrared>false</captureInfrared><dataType>binary</dataType></CaptureFaceDataCond>""",
                "application/xml",
                90000,
            )
            val image = captured.bytes
            require(image.size > 2 && image[0].toInt() and 0xff == 0xff && image[1].toInt() and 0xff == 0xd8) {
                "Terminal did not return a JPEG face capture."
            }
            // The multipart body is built by hand: a JSON part that links the image to the
            // reference as FPID, the raw JPEG bytes, and then the closing boundary. A random
            // boundary makes it unlikely to appear inside the image.
            val boundary = "fitnexa-${UUID.randomUUID()}"
            val data = "--$boundary\r\nContent-Disposition: form-data; name=\"FaceDataRecord\"; filename=\"FaceDataRecord.json\"\r\nContent-Type: application/json\r\n\r\n" +
                JSONObject().put("faceLibType", "blackFD").put("FDID", "1").put("FPID", ref) +
                "\r\n--$boundary\r\nContent-Disposition: form-data; name=\"FaceImage\"; filename=\"face.jpg\"\r\nContent-Type: image/jpeg\r\n\r\n"
            // The upload calls GateHttp directly rather than request(), so the active check is
            // repeated here.
            check(active()) { "Phone connector stopped." }
            val body = data.toByteArray() + captured.bytes + "\r\n--$boundary--\r\n".toByteArray()
            GateHttp.request(
                "http://$host:$port/ISAPI/Intelligent/FDLib/FaceDataRecord?format=json",
                "POST",
                body,
                "multipart/form-data; boundary=$boundary",
                network,
                config.getString("username"),
                config.getString("password"),
                timeoutMs = 30000,
            ).acknowledged()
        }
        // The message depends on the kind and, for sync commands, on whether access is enabled.
        // device_reference is "ref:kind", for example "A1:enroll_face".
        return JSONObject().put("success", true)
            .put("message", when (kind) {
                "enroll_fingerprint" -> "Fingerprint captured and linked by phone."
                "enroll_face" -> "Face captured and linked by phone."
                else -> if (enabled) "Terminal membership access synced by phone." else "Terminal access disabled by phone."
            })
            .put("device_reference", "$ref:$kind")
    }

    private fun searchTime(isoString: String): String {
        // Formats the instant with the terminal zone's offset, falling back to now and +05:30.
        val inst = try { Instant.parse(isoString) } catch (_: Exception) { Instant.now() }
        val offset = try { zone.rules.getOffset(inst) } catch (_: Exception) { ZoneOffset.ofHoursMinutes(5, 30) }
        return isoFormatter.format(inst.atOffset(offset))
    }

    // Fetches one page of at most 30 events, starting at the given position, for the given search
    // ID. A 400 reply causes one retry without time bounds; any other error propagates. It throws
    // if the reply has no AcsEvent object.
    fun events(start: String, end: String, position: Int, search: String): JSONObject {
        val base = JSONObject().put("searchID", search).put("searchResultPosition", position).put("maxResults", 30).put("major", 0).put("minor", 0)
        // The copy through text keeps base free of time bounds for the retry.
        val timed = JSONObject(base.toString())
            .put("startTime", searchTime(start))
            .put("endTime", searchTime(end))
        return try {
            request(
                "/ISAPI/AccessControl/AcsEvent?format=json",
                "POST",
                JSONObject().put("AcsEventCond", timed).toString(),
            ).json().getJSONObject("AcsEvent")
        } catch (error: GateHttpError) {
            if (error.status != 400) throw error
            request(
                "/ISAPI/AccessControl/AcsEvent?format=json",
                "POST",
                JSONObject().put("AcsEventCond", base).toString(),
            ).json().getJSONObject("AcsEvent")
        }
    }

    // Answers a remote check by its serial as success or failed, with the message cut to 32
    // characters.
    fun confirm(serial: Long, grant: Boolean, message: String) {
        request(
            "/ISAPI/AccessControl/remoteCheck?format=json",
            "PUT",
            JSONObject().put("RemoteCheck", JSONObject().put("serialNo", serial).put("checkResult", if (grant) "success" else "failed").put("info", message.take(32))).toString(),
        ).acknowledged()
    }

    companion object {
        /**
         * Returns the text of the first matching tag, ignoring case and attributes, or an empty
         * string. Elements that contain child tags never match. Example:
         * "<serialNumber>X1</serialNumber>" gives "X1".
         */
        fun xml(value: String, tag: String) =
            Regex("<$tag(?:\\s[^>]*)?>([^<]*)</$tag>", RegexOption.IGNORE_CASE).find(value)?.groupValues?.get(1).orEmpty()

        /**
         * Only major 5 items are classified by their minor code; everything else becomes
         * device_event.
         */
        fun normalize(item: JSONObject): JSONObject {
            val major = item.optInt("major")
            val minor = item.optInt("minor")
            val accepted = setOf(1, 2, 16, 38, 40, 43, 46, 54, 57, 60, 63, 66, 69, 72, 75, 77, 101, 105)
            val denied = setOf(3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 39, 41, 42, 44, 45, 47, 48, 49, 55, 56, 58, 59, 61, 62, 64, 65, 67, 68, 70, 71, 73, 74, 76, 78, 79, 80, 102, 103, 104)
            val type = if (major != 5) "device_event" else when {
                minor in accepted -> "access_granted"
                minor in denied -> "access_denied"
                else -> "device_event"
            }
            // The reference is the first non-blank value among employeeNoString, employeeNo and
            // cardNo, or null if there is none.
            val ref = listOf("employeeNoString", "employeeNo", "cardNo")
                .map { item.optString(it) }.firstOrNull { it.isNotBlank() && it != "null" }
            // An item without a timestamp throws IllegalStateException.
            val occurred = listOf("time", "dateTime", "eventTime")
                .map { item.optString(it) }.firstOrNull { it.isNotBlank() && it != "null" }
                ?: error("Terminal event has no timestamp.")
            // The parse only validates the timestamp, which is kept as the original text; an
            // unparseable value throws.
            Instant.parse(occurred)
            // Uses serialNo, then eventId, then a composite; for example major 5, minor 75, ref
            // "A1" gives "5-75-A1-" followed by the time.
            val id = item.opt("serialNo") ?: item.opt("eventId") ?: "$major-$minor-${ref.orEmpty()}-$occurred"
            val verify = item.optString("currentVerifyMode", item.optString("verifyMode")).lowercase()
            // Checks run in order, so a verify mode that mentions both finger and face yields
            // fingerprint. Listed minor codes also set the modality when the mode text names none
            // of these.
            val modality: Any = when {
                verify.contains("finger") || minor in setOf(38, 39, 49) -> "fingerprint"
                verify.contains("face") || minor in setOf(75, 76, 77, 78, 79, 80, 104) -> "face"
                verify.contains("card") -> "card"
                else -> JSONObject.NULL
            }
            // Missing optional values passed to put are left out of meta, and remote_check
            // defaults to false.
            return JSONObject()
                .put("device_event_id", id.toString())
                .put("external_ref", ref ?: JSONObject.NULL)
                .put("event_type", type)
                .put("modality", modality)
                .put("occurred_at", occurred)
                .put("meta", JSONObject()
                    .put("major", major)
                    .put("minor", minor)
                    .put("door_no", item.opt("doorNo"))
                    .put("attendance_status", item.opt("attendanceStatus"))
                    .put("remote_check", item.optBoolean("remoteCheck"))
                    .put("serial_no", item.opt("serialNo")))
        }
    }
}
