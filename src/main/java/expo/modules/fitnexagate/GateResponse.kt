/*
 * Holds a response body and its content type, reading the body as UTF-8 text and checking terminal
 * status codes. json() accepts a JSON object, or wraps other text under "raw" after an XML
 * statusCode check. acknowledged() builds on json() and also demands a confirmed status. All
 * rejections throw GateHttpError with status 422.
 */
package expo.modules.fitnexagate

import org.json.JSONObject

data class GateResponse(val bytes: ByteArray, val contentType: String) {
    fun text() = bytes.toString(Charsets.UTF_8)

    fun json(): JSONObject {
        val text = text().trim()
        // For non-JSON text, a missing statusCode passes, and only a present value other than "1"
        // is rejected.
        if (!text.startsWith("{")) {
            val status = GateTerminal.xml(text, "statusCode")
            if (status.isNotBlank() && status != "1") throw GateHttpError(422, "Terminal rejected the request.")
            return JSONObject().put("raw", text)
        }
        val root = JSONObject(text)
        val terminal = root.optJSONObject("ResponseStatus") ?: root
        // optInt turns a non-numeric statusCode into 0, so such a value is also rejected.
        if (terminal.has("statusCode") && terminal.optInt("statusCode") != 1) {
            throw GateHttpError(
                422,
                if (terminal.optString("subStatusCode") == "employeeNoAlreadyExist") {
                    "employeeNoAlreadyExist"
                } else {
                    "Terminal rejected the request."
                },
            )
        }
        return root
    }

    fun acknowledged(): JSONObject {
        val root = json()
        val terminal = root.optJSONObject("ResponseStatus") ?: root
        // Unlike json(), which only rejects a status that is present and not 1, this requires the
        // code to read exactly "1", taken either from the JSON or from the raw text.
        val code = if (terminal.has("statusCode")) terminal.optString("statusCode") else {
            GateTerminal.xml(root.optString("raw"), "statusCode")
        }
        if (code != "1") throw GateHttpError(422, "Terminal did not confirm the change.")
        return root
    }
}
