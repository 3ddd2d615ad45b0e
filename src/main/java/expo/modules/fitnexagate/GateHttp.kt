/*
 * Sends one HTTP request, optionally over a given Android Network, and returns the body with its
 * content type. Calls that pass a token go to a cloud endpoint, must use HTTPS and carry the admin
 * token header; calls without one go to a terminal that may answer with a Digest challenge. A 401
 * is retried inside a three-pass loop, using an Authorization header that digest() builds from the
 * challenge with the hash and quote helpers. Any other non-2xx reply becomes a GateHttpError; for
 * terminal calls that error carries a sub-code found in the error body.
 */
package expo.modules.fitnexagate

import android.net.Network
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.UUID
import org.json.JSONObject

object GateHttp {
    fun request(
        url: String,
        method: String = "GET",
        body: ByteArray? = null,
        contentType: String = "application/json",
        network: Network? = null,
        username: String = "",
        password: String = "",
        token: String = "",
        timeoutMs: Int = 20_000,
    ): GateResponse {
        val target = URL(url)
        // A URL carrying user info or a fragment fails here with IllegalArgumentException, before
        // any connection is opened.
        require(target.userInfo == null && target.ref == null)
        // A non-empty token marks a cloud call, which must be HTTPS; terminal calls without a
        // token may use plain HTTP.
        require(token.isEmpty() || target.protocol == "https") { "Cloud must use HTTPS." }
        // Stays null on the first pass, so the first request goes out without credentials; each
        // 401 pass replaces it for the next pass.
        var digestHeader: String? = null
        // A 401 is answered with Digest credentials for the full file first, then for the bare path.
        repeat(3) { attempt ->
            val connection = (network?.openConnection(target) ?: target.openConnection()) as HttpURLConnection
            // Each pass opens a new connection, and the finally block disconnects it on a return,
            // a throw or a jump to the next pass.
            try {
                // With redirects off, a 3xx status falls into the non-2xx branch below and throws
                // instead of being followed.
                connection.instanceFollowRedirects = false
                // The connect timeout is fixed; timeoutMs only bounds the time spent waiting on
                // reads.
                connection.connectTimeout = 8_000
                connection.readTimeout = timeoutMs
                connection.requestMethod = method
                connection.setRequestProperty("Accept", "application/json, application/xml, image/jpeg")
                connection.setRequestProperty("Content-Type", contentType)
                if (token.isNotEmpty()) connection.setRequestProperty("X-GYM-ADMIN-TOKEN", token)
                digestHeader?.let { connection.setRequestProperty("Authorization", it) }
                // doOutput must be set before outputStream is opened; with no body the request is
                // sent without one.
                if (body != null) {
                    connection.doOutput = true
                    connection.outputStream.use { it.write(body) }
                }
                // Reading responseCode sends the request and blocks until the status line arrives.
                val status = connection.responseCode
                if (status == 401 && username.isNotEmpty() && attempt == 0) {
                    digestHeader = digest(connection.getHeaderField("WWW-Authenticate").orEmpty(), username, password, method, target.file)
                    // Ends only this pass of repeat, so the loop continues with the next attempt.
                    return@repeat
                }
                // The second try uses the bare path ("/a") and happens only when the URL has a
                // query. Otherwise a second 401 is handled like any other failure status.
                if (status == 401 && username.isNotEmpty() && attempt == 1 && target.file != target.path) {
                    digestHeader = digest(connection.getHeaderField("WWW-Authenticate").orEmpty(), username, password, method, target.path)
                    return@repeat
                }
                if (status !in 200..299) {
                    // Only terminal calls look for a sub-code in the body; cloud calls go straight
                    // to the fixed messages.
                    if (token.isEmpty()) {
                        val responseText = connection.errorStream?.use {
                            // At most 8192 bytes are kept, read across network chunks. A body cut
                            // at that size then falls back to the XML lookup.
                            val errorBytes = ByteArray(8192)
                            var read = 0
                            while (read < errorBytes.size) {
                                val count = it.read(errorBytes, read, errorBytes.size - read)
                                if (count < 0) break
                                read += count
                            }
                            String(errorBytes, 0, read)
                        }.orEmpty()
                        // Unwraps ResponseStatus when present, then prefers subStatusCode over
                        // statusString. A blank value, or one containing "error" in any case, is
                        // dropped. An empty or non-JSON body makes JSONObject throw, which leads
                        // to the XML lookup.
                        val subCode = try {
                            val json = JSONObject(responseText)
                            val terminal = json.optJSONObject("ResponseStatus") ?: json
                            terminal.optString("subStatusCode").ifEmpty { terminal.optString("statusString") }
                                .takeIf { it.isNotBlank() && !it.contains("error", true) }.orEmpty()
                        } catch (_: Exception) {
                            GateTerminal.xml(responseText, "subStatusCode").ifEmpty {
                                GateTerminal.xml(responseText, "statusString")
                            }
                        }
                        // Any body mentioning "alreadyExist" in any case maps to
                        // employeeNoAlreadyExist, ahead of the parsed sub-code.
                        if (responseText.contains("alreadyExist", true)) {
                            throw GateHttpError(status, "employeeNoAlreadyExist")
                        }
                        // The sub-code itself becomes the message, so callers can match on
                        // terminal codes.
                        if (subCode.isNotBlank()) throw GateHttpError(status, subCode)
                    }
                    val message = if (token.isNotEmpty()) when (status) {
                        401, 403 -> "Phone authorization expired. Pair again."
                        409 -> "Another connector is active. Stop the laptop connector and allow four minutes for handover."
                        429 -> "Cloud is busy; retrying shortly."
                        else -> "Cloud request failed (HTTP $status)."
                    } else {
                        "Terminal request failed (HTTP $status)."
                    }
                    throw GateHttpError(status, message)
                }
                return connection.inputStream.use { stream ->
                    val output = ByteArrayOutputStream()
                    val buffer = ByteArray(8192)
                    while (true) {
                        val read = stream.read(buffer)
                        if (read < 0) break
                        output.write(buffer, 0, read)
                        // Checked after each chunk, so a body above 8,388,608 bytes (8 MiB) throws
                        // IllegalArgumentException partway through reading.
                        require(output.size() <= 8_388_608) { "Terminal response too large." }
                    }
                    GateResponse(output.toByteArray(), connection.contentType ?: "application/octet-stream")
                }
            } finally {
                connection.disconnect()
            }
        }
        throw GateHttpError(401, "Terminal authentication failed.")
    }

    /**
     * Builds the value of a Digest Authorization header. Passing a fixed cnonce makes the result
     * repeatable; by default it is a dashless UUID of 32 hex characters.
     */
    internal fun digest(
        challenge: String,
        user: String,
        password: String,
        method: String,
        uri: String,
        cnonce: String = UUID.randomUUID().toString().replace("-", ""),
    ): String {
        require(challenge.startsWith("Digest ", true)) { "Terminal must support Digest authentication." }
        // Removes the "Digest " prefix, then maps each key=value pair, quoted or bare, to a
        // lower-case key. For example, realm="r", qop="auth,auth-int" gives realm→r and
        // qop→auth,auth-int. When a key appears twice, the last value wins.
        val values = Regex("(\\w+)=(?:\"([^\"]*)\"|([^,\\s]+))").findAll(challenge.substring(7)).associate {
            it.groupValues[1].lowercase() to it.groupValues[2].ifEmpty { it.groupValues[3] }
        }
        // A challenge missing realm or nonce throws IllegalArgumentException.
        val realm = requireNotNull(values["realm"])
        val nonce = requireNotNull(values["nonce"])
        // A missing algorithm means MD5. The spelling the server sent is kept and echoed unquoted
        // in the header.
        val algorithm = values["algorithm"] ?: "MD5"
        require(algorithm.uppercase() in listOf("MD5", "MD5-SESS", "SHA-256", "SHA-256-SESS"))
        val family = if (algorithm.startsWith("SHA-256", true)) "SHA-256" else "MD5"
        val qop = values["qop"]?.split(",")?.map { it.trim() }
        // When several qop options are offered, only "auth" is ever used; auth-int alone is
        // refused.
        require(qop == null || "auth" in qop) { "Unsupported terminal Digest mode." }
        var ha1 = hash(family, "$user:$realm:$password")
        // The -sess variants rehash HA1 with the nonce and cnonce.
        if (algorithm.endsWith("-sess", true)) ha1 = hash(family, "$ha1:$nonce:$cnonce")
        val ha2 = hash(family, "$method:$uri")
        // Without qop, the nonce and HA2 are hashed directly. With qop, nc stays 00000001 because
        // each header is built from a fresh challenge and sent on one request.
        val response = if (qop == null) hash(family, "$ha1:$nonce:$ha2") else {
            hash(family, "$ha1:$nonce:00000001:$cnonce:auth:$ha2")
        }
        val fields = buildList {
            add("username=${quote(user)}")
            add("realm=${quote(realm)}")
            add("nonce=${quote(nonce)}")
            add("uri=${quote(uri)}")
            add("response=${quote(response)}")
            add("algorithm=$algorithm")
            if (qop != null) {
                add("qop=auth, nc=00000001, cnonce=${quote(cnonce)}")
            } else if (algorithm.endsWith("-sess", true)) {
                add("cnonce=${quote(cnonce)}")
            }
            // The opaque value is returned to the server unchanged whenever the challenge includes
            // one.
            values["opaque"]?.let { add("opaque=${quote(it)}") }
        }
        return "Digest ${fields.joinToString(", ")}"
    }

    /**
     * Hashes the UTF-8 bytes of the value and prints them as lower-case hex, two digits per byte.
     */
    private fun hash(algorithm: String, value: String) = MessageDigest.getInstance(algorithm)
        .digest(value.toByteArray())
        .joinToString("") { "%02x".format(it) }

    /**
     * Backslashes are escaped before quotes so the added escapes are not doubled: a"b becomes
     * "a\"b".
     */
    private fun quote(value: String) = "\"${value.replace("\\", "\\\\").replace("\"", "\\\"")}\""
}
