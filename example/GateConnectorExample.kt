// The start: runs the connector as the app does, against the stand-ins in stubs/, from a scenario
// file (-Dscenario=FILE, by default example/scenario.json), and prints what happens.
package example

import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.GateHost
import stubs.GymCloud
import stubs.GymTerminal
import java.io.File

@RunWith(RobolectricTestRunner::class)
class GateConnectorExample {
    @Test
    fun run() {
        val scenario = JSONObject(File(System.getProperty("scenario") ?: "example/scenario.json").readText())
        // The nested use blocks close in reverse order: the host first, which destroys the
        // service, then the cloud, then the terminal.
        GymTerminal(scenario.getJSONObject("terminal")).use { terminal ->
            GymCloud(scenario, terminal.port).use { cloud ->
                GateHost().use { host ->
                    host.call("enable", cloud.payload)
                    // Prints each change of status() until three cycles have synced, or 40 s pass.
                    var last = host.status()
                    var synced = 0
                    val until = System.currentTimeMillis() + 40_000
                    while (synced < 3 && System.currentTimeMillis() < until) {
                        Thread.sleep(100)
                        // Android's part is done by hand on each poll; without it, a start or stop
                        // the module asks for would never reach the service.
                        host.android()
                        val status = host.status()
                        if (status == last) continue
                        // Only a change in lastSync counts as a synced cycle. For example, 0
                        // becoming a timestamp makes synced 1, while a change of message alone is
                        // printed but not counted.
                        if (status["lastSync"] != last["lastSync"]) synced++
                        last = status
                        println("status: $status")
                    }
                    println("cloud, completed commands:")
                    cloud.completed.forEach { (id, result) -> println("  $id: $result") }
                    println("cloud, events:")
                    cloud.events.values.forEach { println("  $it") }
                    println("terminal, users:")
                    terminal.users.values.forEach { println("  $it") }
                    println("terminal, fingerprints: ${terminal.fingerprints.keys}")
                    println("terminal, faces: ${terminal.faces.mapValues { "${it.value.size}-byte JPEG" }}")
                    println("terminal, remote checks answered: ${terminal.remoteChecks.values}")
                    // Disabling after the reports lets the last print show the stopped status.
                    host.call("disable")
                    println("after disable, status: ${host.status()}")
                }
            }
        }
    }
}
