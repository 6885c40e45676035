/*
 * Holds the app's single panel login. On construction it restores credentials from SessionStore,
 * or moves them over from the legacy preferences file. login checks and normalizes a server
 * address, authenticates against player_api.php and saves the result. callAction reuses the saved
 * credentials for later API requests. Both go through httpGet, which checks NetworkPolicy first
 * and turns transport failures and non-2xx replies into IllegalStateException. creds is the shared
 * session state: login sets it, while logout and an auth:0 reply in callAction clear it.
 */
package app.epg

import android.content.Context
import android.net.Uri
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.Locale
import org.json.JSONObject

/**
 * Sessão única do app: lê/grava as credenciais no SessionStore.
 * Migra automaticamente credenciais antigas encontradas nas preferências
 * "xtream_session" e apaga depois.
 */
class XtreamSession(context: Context) {

    private val appContext = context.applicationContext
    val store = SessionStore(appContext)

    /**
     * Volatile so a login or logout on one thread is seen by callAction on another; null means no
     * session, and only this class can assign it.
     */
    @Volatile var creds: Creds? = null
        private set

    init {
        // 1) Carrega do cofre novo (formato atual).
        val server = store.prefs.getString(KEY_SERVER, null)
        val username = store.prefs.getString(KEY_USERNAME, null)
        val password = store.prefs.getString(KEY_PASSWORD, null)
        // Stored values are used only if all three exist and the server still passes
        // NetworkPolicy; a stored but disallowed server falls through to the legacy file.
        if (server != null && username != null && password != null && NetworkPolicy.isAllowed(server)) {
            creds = Creds(server, username, password)
        } else {
            // 2) Migra das preferências antigas.
            val legacy = appContext.getSharedPreferences(LEGACY_PREFS, Context.MODE_PRIVATE)
            val lServer = legacy.getString(LEGACY_SERVER, null)
            val lUser = legacy.getString(LEGACY_USERNAME, null)
            val lPass = legacy.getString(LEGACY_PASSWORD, null)
            if (lServer != null && lUser != null && lPass != null && NetworkPolicy.isAllowed(lServer)) {
                creds = Creds(lServer, lUser, lPass)
                // Values are written to the new store before the legacy file is cleared, so later
                // launches load from the new store; legacy values that fail the policy are left
                // untouched.
                store.putString(KEY_SERVER, lServer)
                store.putString(KEY_USERNAME, lUser)
                store.putString(KEY_PASSWORD, lPass)
                legacy.edit().clear().apply()  // apaga referências em texto claro
            }
        }
    }

    /** Autentica e salva. Retorna dados do user_info como JSON. */
    fun login(server: String, username: String, password: String): JSONObject {
        // Normaliza para esquema://host[:porta] e aplica o domínio permitido.
        val trimmed = server.trim().trimEnd('/')
        // host stays null unless every check below passes, so the require after this block reports
        // all failures with one message.
        var host: String? = null
        if (!trimmed.isBlank()) {
            val withScheme =
                if (!trimmed.startsWith("http://") && !trimmed.startsWith("https://")) "https://$trimmed" else trimmed
            val uri = runCatching { Uri.parse(withScheme) }.getOrNull()
            val rawHost = uri?.host
            if (uri != null && rawHost != null) {
                val lowerHost = rawHost.lowercase(Locale.ROOT)
                if (!lowerHost.isBlank()) {
                    val domain = NetworkPolicy.allowedDomain
                    // An empty allowedDomain accepts any host; otherwise the host must equal it or
                    // end with "." plus it, so notexample.com does not match example.com.
                    if (domain.isEmpty() || lowerHost == domain || lowerHost.endsWith(".$domain")) {
                        val scheme = uri.scheme?.lowercase(Locale.ROOT) ?: "https"
                        // Uri reports port -1 when none is given, so the port is appended only
                        // when explicit.
                        host = "$scheme://$lowerHost" + (if (uri.port > 0) ":${uri.port}" else "")
                    }
                }
            }
        }
        require(host != null) {
            val need = NetworkPolicy.allowedDomain
            if (need.isEmpty()) INVALID_URL else "Servidor não permitido. Use $need."
        }
        require(username.isNotBlank() && password.isNotBlank()) { "Informe usuário e senha." }
        // A request with no action serves as the credential check; the reply's user_info.auth must
        // be 1.
        val text = httpGet(buildApiUrl(host, username, password, null, emptyMap()))
        val userInfo = JSONObject(text).optJSONObject("user_info")
            ?: error("Resposta inválida do painel.")
        // The default of 0 makes a missing auth field count as a failure, and the panel's own
        // message is shown when present.
        if (userInfo.optInt("auth", 0) != 1) {
            error(userInfo.optString("message", "Usuário ou senha inválidos."))
        }
        // Sucesso → persiste o servidor normalizado.
        val newCreds = Creds(host, username, password)
        // Credentials are persisted only after successful authentication, and creds is set last.
        store.putString(KEY_SERVER, host)
        store.putString(KEY_USERNAME, username)
        store.putString(KEY_PASSWORD, password)
        creds = newCreds
        // The summary returned to the caller carries the normalized server but not the password.
        return JSONObject().apply {
            put("server", host); put("username", username)
            put("status", userInfo.optString("status"))
            put("exp_date", userInfo.optString("exp_date"))
            put("is_trial", userInfo.optString("is_trial"))
            put("active_cons", userInfo.optString("active_cons"))
            put("max_connections", userInfo.optString("max_connections"))
            put("created_at", userInfo.optString("created_at"))
        }
    }

    fun logout() {
        creds = null
        // Clears the whole SessionStore preferences file, not only the three keys, and then the
        // legacy file as well.
        store.prefs.edit().clear().apply()
        appContext.getSharedPreferences(LEGACY_PREFS, Context.MODE_PRIVATE).edit().clear().apply()
    }

    /**
     * Chama o player_api com a action informada, usando as credenciais salvas.
     * Retorna o corpo bruto e detecta sessão Xtream encerrada (auth:0).
     */
    fun callAction(action: String, params: Map<String, String>): String {
        val c = creds ?: error("Sessão expirada. Entre novamente.")
        require(action.isNotBlank()) { "Ação obrigatória." }
        val text = httpGet(buildApiUrl(c.server, c.username, c.password, action, params))
        // Detecta auth:0 numa resposta JSON do Xtream.
        if (text.trimStart().startsWith("{")) {
            val info = runCatching { JSONObject(text) }.getOrNull()?.optJSONObject("user_info")
            if (info != null && info.optInt("auth", 1) == 0) {
                logout()
                error("Sessão expirada. Entre novamente.")
            }
        }
        return text
    }

    companion object {
        // Mensagem genérica — não reflete o host bruto para a UI.
        private const val INVALID_URL = "Endereço do servidor inválido."

        // Chaves do cofre novo.
        private const val KEY_SERVER = "server"
        private const val KEY_USERNAME = "username"
        private const val KEY_PASSWORD = "password"

        // Nomes legados (apenas para migração).
        private const val LEGACY_PREFS = "xtream_session"
        private const val LEGACY_SERVER = "server"
        private const val LEGACY_USERNAME = "username"
        private const val LEGACY_PASSWORD = "password"

        fun buildApiUrl(
            server: String, username: String, password: String, action: String?, params: Map<String, String>
        ): String {
            val sb = StringBuilder(server)
            sb.append("/player_api.php?username=").append(encode(username))
                .append("&password=").append(encode(password))
            if (action != null) sb.append("&action=").append(encode(action))
            params.forEach { (k, v) -> sb.append("&").append(encode(k)).append("=").append(encode(v)) }
            return sb.toString()
        }

        private fun encode(value: String): String =
            URLEncoder.encode(value, "UTF-8")

        /**
         * GET simples: lê o inputStream em 2xx e o errorStream nos demais;
         * status fora de 2xx gera erro, para não tratar corpo de erro como sucesso.
         */
        private fun httpGet(url: String): String {
            // Valida o destino pela política de rede antes de abrir a conexão.
            if (!NetworkPolicy.isAllowed(url)) {
                // This is thrown outside the try, so callers receive the SecurityException
                // unwrapped rather than as a connection failure.
                throw SecurityException("Destino bloqueado pela política de rede.")
            }
            val connection = (URL(url).openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                connectTimeout = 20_000
                readTimeout = 60_000
                // HttpURLConnection follows redirects only within the same protocol, so an
                // http-to-https redirect is not followed.
                instanceFollowRedirects = true
                setRequestProperty("User-Agent", "Ixtavan/1.0")
                setRequestProperty("Accept", "application/json, text/plain, */*")
            }
            try {
                val code = connection.responseCode
                val stream: InputStream? = if (code in 200..299) connection.inputStream
                else connection.errorStream
                // errorStream can be null, so the body falls back to an empty string.
                val body = stream?.bufferedReader()?.use { it.readText() }.orEmpty()
                if (code !in 200..299) {
                    // The message carries only the status code, never the body.
                    error("Painel respondeu HTTP $code.")
                }
                return body
            } catch (e: IllegalStateException) {
                throw e
            } catch (e: Exception) {
                throw IllegalStateException("Não foi possível conectar ao painel. Verifique a internet.", e)
            } finally {
                // Runs on every path, including the thrown ones.
                connection.disconnect()
            }
        }
    }
}
