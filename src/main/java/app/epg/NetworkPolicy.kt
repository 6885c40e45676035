package app.epg

import android.net.Uri
import java.util.Locale

/**
 * Política de rede do app: só http(s) com host e, quando `allowedDomain` está definido, só esse
 * domínio e seus subdomínios. Vazio = qualquer host. Os campos são ajustáveis, para que uma
 * execução aponte o app para o servidor desta máquina.
 */
object NetworkPolicy {
    @JvmStatic var scheme = "https"
    @JvmStatic var host = ""
    @JvmStatic var port = ""
    @JvmStatic var allowedDomain = ""

    @JvmStatic
    fun isAllowed(url: String): Boolean {
        val uri = runCatching { Uri.parse(url.trim()) }.getOrNull() ?: return false
        val scheme = uri.scheme?.lowercase(Locale.ROOT)
        if (scheme != "http" && scheme != "https") return false
        val h = uri.host?.lowercase(Locale.ROOT)
        if (h.isNullOrBlank()) return false
        val d = allowedDomain.lowercase(Locale.ROOT)
        return d.isEmpty() || h == d || h.endsWith(".$d")
    }
}
