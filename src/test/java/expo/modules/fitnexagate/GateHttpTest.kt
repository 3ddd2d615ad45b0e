/*
 * Checks GateHttp against a JDK HttpServer on a free loopback port, and checks GateHttp.digest
 * against fixed vectors. Five fixed paths return device-style error bodies in JSON or XML. Every
 * other path acts as a Digest-protected resource: it records the uri from each Authorization
 * header, answers 401 with a challenge, and accepts only a signature made for "/digest". The
 * shared nonce appears both in that challenge and in the digest vectors.
 */
package expo.modules.fitnexagate

import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import java.net.InetAddress
import java.net.InetSocketAddress

class GateHttpTest {
    private val nonce = "dcd98b7102dd2f0e8b11d0f600bfb0c093"
    /**
     * One entry per request to the protected path: the uri from its Authorization header, or null
     * when the request carried none.
     */
    private val uris = mutableListOf<String?>()

    /** Answers each path with a fixed status and body; /digest wants Digest credentials signed for its bare path. */
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        createContext("/") { exchange ->
            val uri = exchange.requestHeaders.getFirst("Authorization")?.let { Regex("uri=\"([^\"]*)\"").find(it)?.groupValues?.get(1) }
            val (status, body) = when (exchange.requestURI.path) {
                "/json" -> 400 to """{"statusCode":6,"statusString":"Invalid Content","subStatusCode":"badParameters"}"""
                "/xml" -> 403 to "<ResponseStatus><statusCode>4</statusCode><subStatusCode>notSupport</subStatusCode></ResponseStatus>"
                "/exists" -> 400 to """{"statusCode":6,"subStatusCode":"deviceUserAlreadyExist"}"""
                "/missing" -> 404 to """{"statusCode":4,"subStatusCode":"employeeNoNotExist"}"""
                "/error" -> 500 to """{"statusCode":4,"statusString":"Device Error"}"""
                else -> {
                    uris += uri
                    // A signature over "/digest?format=json" is refused like a missing one, which
                    // forces GateHttp to retry with the bare path.
                    if (uri == "/digest") 200 to """{"statusCode":1}""" else {
                        exchange.responseHeaders.set("WWW-Authenticate", "Digest realm=\"gate\", qop=\"auth\", nonce=\"$nonce\"")
                        401 to ""
                    }
                }
            }
            // -1 tells HttpServer there is no body. body.length counts characters, which matches
            // the byte count only because these bodies are ASCII.
            exchange.sendResponseHeaders(status, if (body.isEmpty()) -1 else body.length.toLong())
            exchange.responseBody.use { it.write(body.toByteArray()) }
        }
        start()
    }

    private fun fails(path: String) =
        assertThrows(GateHttpError::class.java) { GateHttp.request("http://127.0.0.1:${server.address.port}$path") }

    @After
    fun stop() = server.stop(0)

    @Test
    fun digestSignsAsRfc2617AndItsVariants() {
        val rfc = "realm=\"testrealm@host.com\", nonce=\"$nonce\""
        // From the offered list "auth,auth-int", auth is chosen and the opaque value is echoed
        // back. The explicit cnonce and nc 00000001 make the response fixed.
        assertEquals(
            "Digest username=\"Mufasa\", realm=\"testrealm@host.com\", nonce=\"$nonce\", uri=\"/dir/index.html\", " +
                "response=\"6629fae49393a05397450978507c4ef1\", algorithm=MD5, qop=auth, nc=00000001, cnonce=\"0a4f113b\", opaque=\"5ccc069c\"",
            GateHttp.digest("Digest $rfc, qop=\"auth,auth-int\", opaque=\"5ccc069c\"", "Mufasa", "Circle Of Life", "GET", "/dir/index.html", "0a4f113b"),
        )
        // The -sess variant with SHA-256 gives a 64-hex-digit response and names its algorithm in
        // the header.
        assertEquals(
            "Digest username=\"Mufasa\", realm=\"testrealm@host.com\", nonce=\"$nonce\", uri=\"/dir/index.html\", " +
                "response=\"b8822e12417cb7750f4e2b8515f0dcf25b7dd26993e80bee1426201446a7f59b\", algorithm=SHA-256-sess, qop=auth, nc=00000001, cnonce=\"0a4f113b\"",
            GateHttp.digest("Digest $rfc, algorithm=SHA-256-sess, qop=auth", "Mufasa", "Circle Of Life", "GET", "/dir/index.html", "0a4f113b"),
        )
        // With no qop in the challenge, the header ends after algorithm, with no qop, nc or
        // cnonce.
        assertEquals(
            "Digest username=\"Mufasa\", realm=\"testrealm@host.com\", nonce=\"$nonce\", uri=\"/dir/index.html\", " +
                "response=\"670fd8c2df070c60b045671b8b24ff02\", algorithm=MD5",
            GateHttp.digest("Digest $rfc", "Mufasa", "Circle Of Life", "GET", "/dir/index.html", "0a4f113b"),
        )
        // A challenge that offers only auth-int, or one that is not Digest, is refused with
        // IllegalArgumentException rather than GateHttpError.
        val authInt = assertThrows(IllegalArgumentException::class.java) { GateHttp.digest("Digest $rfc, qop=\"auth-int\"", "u", "p", "GET", "/") }
        assertEquals("Unsupported terminal Digest mode.", authInt.message)
        val basic = assertThrows(IllegalArgumentException::class.java) { GateHttp.digest("Basic realm=\"gate\"", "u", "p", "GET", "/") }
        assertEquals("Terminal must support Digest authentication.", basic.message)
    }

    @Test
    fun terminalErrorsCarryTheDeviceSubCode() {
        // The HTTP status is kept, and the device's subStatusCode becomes the message, whether the
        // body is JSON or XML.
        assertEquals(400 to "badParameters", fails("/json").let { it.status to it.message })
        assertEquals(403 to "notSupport", fails("/xml").let { it.status to it.message })
        // The sub-code deviceUserAlreadyExist comes back as employeeNoAlreadyExist.
        assertEquals("employeeNoAlreadyExist", fails("/exists").message)
        assertEquals(404 to "employeeNoNotExist", fails("/missing").let { it.status to it.message })
        // Without a subStatusCode, the message is the generic one carrying the HTTP status.
        assertEquals("Terminal request failed (HTTP 500).", fails("/error").message)
    }

    @Test
    fun digestRetrySignsTheBarePathWhenTheQueryIsRefused() {
        val response = GateHttp.request("http://127.0.0.1:${server.address.port}/digest?format=json", username = "admin", password = "secret")
        assertEquals(1, response.json().getInt("statusCode"))
        // Three requests are expected: unsigned, then signed for the path with its query, then
        // signed for the bare path.
        assertEquals(listOf(null, "/digest?format=json", "/digest"), uris)
    }

    @Test
    fun tokenIsRefusedOverPlainHttp() {
        val error = assertThrows(IllegalArgumentException::class.java) {
            GateHttp.request("http://127.0.0.1:${server.address.port}/json", token = "admin-token")
        }
        assertEquals("Cloud must use HTTPS.", error.message)
    }
}
