/*
 * Checks GateTerminal's host validation and its two static helpers without a live terminal. The
 * helpers are xml(), which reads one element's text, and normalize(), which turns a raw terminal
 * event into the upload shape seen in the first expectation. The cases cover accepted and refused
 * hosts, element lookups, and how major, minor, the verify mode and the ids map to event_type,
 * modality, external_ref and device_event_id.
 */
package expo.modules.fitnexagate

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowNetwork

@RunWith(RobolectricTestRunner::class)
class GateTerminalTest {
    @Test
    fun onlyPrivateIpv4TerminalsAreAccepted() {
        // ShadowNetwork.newInstance(1) only supplies a Network, since construction here is used
        // just for its host check.
        val terminal = { host: String -> GateTerminal(JSONObject().put("host", host).put("port", 80), ShadowNetwork.newInstance(1)) }
        listOf("10.0.0.5", "172.16.0.1", "172.31.255.254", "192.168.1.64").forEach { terminal(it) }
        listOf("172.32.0.1", "127.0.0.1", "gate.local", "192.168.1").forEach { host ->
            assertEquals("Terminal requires a private IPv4 address.", assertThrows(IllegalArgumentException::class.java) { terminal(host) }.message)
        }
    }

    @Test
    fun xmlReadsFlatElementsWithAttributesInAnyCase() {
        // The name matches with a different first-letter case and with attributes. An element
        // holding nested elements, or a missing one, gives "".
        assertEquals("7", GateTerminal.xml("<a><StatusCode version=\"2.0\">7</StatusCode></a>", "statusCode"))
        assertEquals("", GateTerminal.xml("<statusCode><value>1</value></statusCode>", "statusCode"))
        assertEquals("", GateTerminal.xml("<statusString>OK</statusString>", "statusCode"))
    }

    @Test
    fun normalizeClassifiesEventsAndComposesIds() {
        // Every event gets the same time with an offset, so ids built from it are predictable.
        val event = { json: String -> GateTerminal.normalize(JSONObject(json).put("time", "2026-12-16T20:30:00+05:30")) }
        val granted = event("""{"major":5,"minor":1,"employeeNoString":"A12","currentVerifyMode":"cardOrFace"}""")
        // Without serialNo, device_event_id joins major, minor, employee number and time with
        // hyphens. Minor 1 counts as granted.
        assertEquals(
            """{"device_event_id":"5-1-A12-2026-12-16T20:30:00+05:30","external_ref":"A12","event_type":"access_granted","modality":"face",""" +
                """"occurred_at":"2026-12-16T20:30:00+05:30","meta":{"major":5,"minor":1,"remote_check":false}}""",
            granted.toString(),
        )
        // A serialNo becomes the id by itself, and cardNo supplies external_ref when there is no
        // employee number.
        val denied = event("""{"major":5,"minor":39,"cardNo":"C9","serialNo":44,"verifyMode":"card"}""")
        assertEquals(listOf("44", "C9", "access_denied", "fingerprint"), listOf("device_event_id", "external_ref", "event_type", "modality").map { denied.getString(it) })
        // Minor 76 counts as denied; an unlisted minor or another major gives device_event, which
        // has null modality when no verify mode is given.
        val kinds = listOf("""{"major":5,"minor":76}""", """{"major":5,"minor":200,"currentVerifyMode":"card"}""", """{"major":3,"minor":1}""")
            .map { event(it).let { normalized -> normalized.getString("event_type") to normalized.get("modality").toString() } }
        assertEquals(listOf("access_denied" to "face", "device_event" to "card", "device_event" to "null"), kinds)
        // An event without time is refused with IllegalStateException.
        val noTime = assertThrows(IllegalStateException::class.java) { GateTerminal.normalize(JSONObject("""{"major":5,"minor":1}""")) }
        assertEquals("Terminal event has no timestamp.", noTime.message)
    }
}
