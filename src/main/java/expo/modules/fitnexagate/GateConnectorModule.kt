/*
 * Exposes a native module that lets JavaScript start, stop, resume and query a foreground gate
 * connector service. The settings are checked and stored through GateSecrets before the service
 * starts. The service's static running flag and the "fitnexa-gate-status" preferences are the
 * shared state that status reads back. resume does something only after enable has stored
 * settings.
 */
package expo.modules.fitnexagate

import android.content.Context
import android.content.Intent
import android.os.Build

import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

import org.json.JSONObject

class GateConnectorModule : Module() {
  override fun definition() = ModuleDefinition {
    Name("FitNexaGateConnector")
    AsyncFunction("enable") { payload: String ->
      val context = requireNotNull(appContext.reactContext)
      // enable and resume start the service only while an activity is showing.
      require(appContext.currentActivity != null) { "Open FitNexa Pro to start the connector." }
      require(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { "Phone connector requires Android 8 or newer." }
      val value = JSONObject(payload)
      require(value.getString("baseUrl").startsWith("https://")) { "Cloud connection must use HTTPS." }
      // Fails if a field is blank or deviceId is zero or negative. getString and getInt throw if a
      // key is missing.
      require(value.getString("token").isNotBlank() && value.getString("company").isNotBlank() && value.getInt("deviceId") > 0)
      check(!GateConnectorService.running) { "Stop the existing phone connector before changing devices." }
      // The settings are saved before the start. If the start throws, they are cleared again, so
      // status does not report enabled when no service was started.
      GateSecrets(context).save(payload)
      try { context.startForegroundService(Intent(context, GateConnectorService::class.java)) } catch (error: Exception) { GateSecrets(context).clear(); throw error }
    }
    AsyncFunction("disable") {
      val context = requireNotNull(appContext.reactContext)
      GateSecrets(context).clear()
      context.stopService(Intent(context, GateConnectorService::class.java))
    }
    // Restarts the connector for the same account; stored settings of another account are dropped.
    AsyncFunction("resume") { company: String, token: String ->
      val context = requireNotNull(appContext.reactContext)
      val saved = GateSecrets(context).load()
      if (saved != null) {
        val json = JSONObject(saved)
        // Both company and token must match the stored ones. Any mismatch clears the settings and
        // stops the service.
        if (json.optString("company") == company && json.optString("token") == token) {
          if (!GateConnectorService.running && appContext.currentActivity != null) {
            context.startForegroundService(Intent(context, GateConnectorService::class.java))
          }
        } else {
          GateSecrets(context).clear()
          context.stopService(Intent(context, GateConnectorService::class.java))
        }
      }
    }
    AsyncFunction("status") {
      val context = requireNotNull(appContext.reactContext)
      // When nothing has been written yet, status gets the defaults: lastSync 0 and deviceId 0.
      val prefs = context.getSharedPreferences("fitnexa-gate-status", Context.MODE_PRIVATE)
      mapOf(
        "running" to GateConnectorService.running,
        "enabled" to (GateSecrets(context).load() != null),
        "message" to prefs.getString("message", "Phone connector is off."),
        "lastSync" to prefs.getLong("lastSync", 0L),
        "deviceId" to prefs.getInt("deviceId", 0),
      )
    }
  }
}
