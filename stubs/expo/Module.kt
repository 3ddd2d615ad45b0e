// Stand-in for Expo modules core (expo.modules.kotlin), the app's module host: only what
// GateConnectorModule calls, and call() for the host to run a function by name. The host sets
// appContext; a function's result or exception comes back to the caller at once.
package expo.modules.kotlin.modules

import android.app.Activity
import android.content.Context

class AppContext(val reactContext: Context?, val currentActivity: Activity?)

abstract class Module {
    lateinit var appContext: AppContext

    abstract fun definition(): ModuleDefinition

    fun call(name: String, vararg args: Any?): Any? = definition().functions.getValue(name)(args.toList())
}

@Suppress("FunctionName", "UNCHECKED_CAST")
class ModuleDefinition(block: ModuleDefinition.() -> Unit) {
    var name = ""
    val functions = mutableMapOf<String, (List<Any?>) -> Any?>()

    init {
        block()
    }

    fun Name(name: String) {
        this.name = name
    }

    fun AsyncFunction(name: String, body: () -> Any?) {
        functions[name] = { body() }
    }

    fun <A> AsyncFunction(name: String, body: (A) -> Any?) {
        functions[name] = { args -> body(args[0] as A) }
    }

    fun <A, B> AsyncFunction(name: String, body: (A, B) -> Any?) {
        functions[name] = { args -> body(args[0] as A, args[1] as B) }
    }
}
