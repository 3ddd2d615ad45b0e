// Stand-in for Android and the gym Wi-Fi around the module, under Robolectric: the app context
// (the application and an open activity), the foreground service that the module asks for, and
// a Wi-Fi network whose sockets reach the gym LAN's stand-ins on loopback.
package stubs

import android.app.Activity
import android.app.Application
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import expo.modules.fitnexagate.GateConnectorModule
import expo.modules.fitnexagate.GateConnectorService
import expo.modules.kotlin.modules.AppContext
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowNetwork
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketAddress
import javax.net.SocketFactory

/** Robolectric's Network, with host lookups done by the JVM: android-all's need libcore. */
@Implements(Network::class)
class GymWifiNetwork : ShadowNetwork() {
    @Implementation
    protected fun getAllByName(host: String): Array<InetAddress> = InetAddress.getAllByName(host)
}

/** The gym LAN: a socket to any address on the Wi-Fi connects to the same port on loopback. */
object GymLan : SocketFactory() {
    override fun createSocket(): Socket = object : Socket() {
        override fun connect(endpoint: SocketAddress, timeout: Int) =
            super.connect(InetSocketAddress(InetAddress.getLoopbackAddress(), (endpoint as InetSocketAddress).port), timeout)
    }

    override fun createSocket(host: String, port: Int) = createSocket().apply { connect(InetSocketAddress(host, port)) }

    override fun createSocket(host: String, port: Int, localHost: InetAddress?, localPort: Int) = createSocket(host, port)

    override fun createSocket(host: InetAddress, port: Int) = createSocket().apply { connect(InetSocketAddress(host, port)) }

    override fun createSocket(host: InetAddress, port: Int, localHost: InetAddress?, localPort: Int) = createSocket(host, port)
}

class GateHost(openActivity: Boolean = true) : AutoCloseable {
    val app: Application = RuntimeEnvironment.getApplication()
    val module = GateConnectorModule().apply {
        appContext = AppContext(app, if (openActivity) Robolectric.buildActivity(Activity::class.java).setup().get() else null)
    }
    val wifi: Network
    var service: ServiceController<GateConnectorService>? = null
        private set
    private var starts = 0

    init {
        val manager = app.getSystemService(ConnectivityManager::class.java)
        @Suppress("DEPRECATION")
        wifi = manager.allNetworks.first { manager.getNetworkCapabilities(it)?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true }
        Shadow.extract<ShadowNetwork>(wifi).setSocketFactory(GymLan)
    }

    /** Runs a module function as the app's JavaScript does, then does Android's part. */
    fun call(name: String, vararg args: Any?): Any? = try { module.call(name, *args) } finally { android() }

    @Suppress("UNCHECKED_CAST")
    fun status() = module.call("status") as Map<String, Any?>

    /** Polls status() until done holds, for up to 30 s, doing Android's part meanwhile. */
    fun await(done: (Map<String, Any?>) -> Boolean): Map<String, Any?> {
        repeat(300) {
            android()
            status().let { if (done(it)) return it }
            Thread.sleep(100)
        }
        throw AssertionError("Timed out; status is ${status()}")
    }

    /**
     * Android's part: starts the service asked for and hands it each start command, and destroys
     * it once it is asked to stop or stops itself.
     */
    fun android() {
        val shadow = shadowOf(app)
        while (true) {
            val intent = shadow.nextStartedService ?: break
            val controller = service ?: Robolectric.buildService(GateConnectorService::class.java, intent).create()
            service = controller
            controller.withIntent(intent).startCommand(0, ++starts)
        }
        if (shadow.nextStoppedService != null || service?.let { shadowOf(it.get()).isStoppedBySelf } == true) close()
    }

    override fun close() {
        service?.destroy()
        service = null
    }
}
