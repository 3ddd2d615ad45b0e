/*
 * Builds GateResponse straight from text and checks how json() and acknowledged() judge terminal
 * answers, whatever the content type says. json() passes JSON with no statusCode, and XML with
 * statusCode 1 wrapped under raw. It raises GateHttpError 422 otherwise, using subStatusCode as
 * the message when there is one. acknowledged() needs an explicit statusCode of 1 in either
 * format.
 */
package expo.modules.fitnexagate

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class GateResponseTest {
    private fun response(text: String) = GateResponse(text.toByteArray(), "application/json")

    /**
     * Runs check on a response built from text and returns the status and message of the
     * GateHttpError it must throw.
     */
    private fun rejection(text: String, check: GateResponse.() -> Unit) =
        assertThrows(GateHttpError::class.java) { response(text).check() }.let { it.status to it.message }

    @Test
    fun jsonAndXmlAnswersPassOnlyWithStatusCodeOne() {
        val xml = "<ResponseStatus version=\"2.0\"><statusCode>1</statusCode></ResponseStatus>"
        assertEquals(xml, response(xml).json().getString("raw"))
        assertEquals(true, response("""{"ok":true}""").json().getBoolean("ok"))
        assertEquals(422 to "Terminal rejected the request.", rejection("<ResponseStatus><statusCode>4</statusCode></ResponseStatus>") { json() })
        assertEquals(422 to "Terminal rejected the request.", rejection("""{"ResponseStatus":{"statusCode":6}}""") { json() })
        assertEquals(422 to "employeeNoAlreadyExist", rejection("""{"statusCode":6,"subStatusCode":"employeeNoAlreadyExist"}""") { json() })
    }

    @Test
    fun acknowledgedWantsStatusCodeOne() {
        response("""{"statusCode":1}""").acknowledged()
        response("<ResponseStatus><statusCode>1</statusCode></ResponseStatus>").acknowledged()
        assertEquals(422 to "Terminal did not confirm the change.", rejection("""{"ok":true}""") { acknowledged() })
        assertEquals(422 to "Terminal did not confirm the change.", rejection("<Result>done</Result>") { acknowledged() })
    }
}
