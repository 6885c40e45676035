/*
 * A thin wrapper over one private SharedPreferences file. It is opened from the application
 * context, so it holds no activity. Writes use apply and are saved in the background.
 */
package app.epg

import android.content.Context
import android.content.SharedPreferences

/** Cofre da sessão: preferências privadas do app ("ixtavan_secure"). */
class SessionStore(context: Context) {
    val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences("ixtavan_secure", Context.MODE_PRIVATE)

    fun get(key: String): String? = prefs.getString(key, null)

    fun putString(key: String, value: String) {
        prefs.edit().putString(key, value).apply()
    }
}
