package expo.modules.fitnexagate

import android.content.Context

/**
 * The connector payload, kept in this app's private preferences. commit() writes at once, so the
 * next load() sees the change.
 */
class GateSecrets(context: Context) {
    private val prefs = context.getSharedPreferences("fitnexa-gate-secrets", Context.MODE_PRIVATE)

    fun save(payload: String) {
        prefs.edit().putString("payload", payload).commit()
    }

    fun load(): String? = prefs.getString("payload", null)

    fun clear() {
        prefs.edit().remove("payload").commit()
    }
}
