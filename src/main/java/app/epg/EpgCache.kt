/*
 * Keeps an XMLTV programme guide per channel, both in memory and in a gzip-compressed JSON file in
 * app storage. download fetches and parses the guide from the session's server, swaps the three
 * maps under lock, stamps updatedAt and writes the file. ensureLoaded reads that file once,
 * lazily, before lookups and status reports. findPrograms resolves a channel by key first and by
 * normalized display name second, and getProgramsJson filters that result to a time window. The
 * generation counter lets clear() invalidate a download already in flight, so its results are
 * dropped instead of published.
 */
package app.epg

import android.content.Context
import android.util.Base64
import android.util.Log
import app.web.tasks.SortComparator
import java.io.File
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.atomic.AtomicBoolean
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream
import org.json.JSONArray
import org.json.JSONObject
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserFactory

/**
 * Cache persistente de EPG (guia de programação), em memória e em disco,
 * indexado por canal.
 */
class EpgCache(
    private val context: Context,
    private val xtream: XtreamSession
) {
    /**
     * Monitor guarding programsByChannel, channelNames and idByNormalizedName; every read and
     * write of those maps inside this class happens under synchronized(lock).
     */
    @JvmField val lock = Any()
    // chave usada para consulta -> programas daquele canal
    @JvmField val programsByChannel = HashMap<String, List<EpgEntry>>()
    // id declarado no XML -> nome de exibição, quando o guia declara nomes
    @JvmField val channelNames = HashMap<String, String>()
    // nome normalizado -> id do XML, para casar por nome quando a chave não
    // bate
    @JvmField val idByNormalizedName = HashMap<String, String>()

    /**
     * Set to true before the disk read starts, and also by clear(), so a failed or skipped load is
     * never retried and a cleared cache is not refilled from disk.
     */
    @Volatile private var loaded = false
    /**
     * Epoch milliseconds of the last successful download, or the value stored in the file when
     * loaded from disk; 0 after clear().
     */
    @Volatile var updatedAt: Long = 0L
        private set
    @Volatile var lastError: String? = null
    /**
     * Reset to false by clear() and at the end of every download, whether or not it succeeded.
     */
    val busy = AtomicBoolean(false)
    /**
     * Incremented by clear(); download publishes only when the gen it was given still equals this
     * value.
     */
    @Volatile var generation = 0
        private set

    companion object {
        /**
         * Matches runs of Unicode combining marks, which NFD splits off from accented letters.
         */
        val diacritics = Regex("\\p{M}+")
        val nonSlugChars = Regex("[^a-z0-9]")

        // Limites de memória: por programa, guardamos só o essencial p/ a grade.
        private const val MAX_PROGRAMMES_IN_MEMORY = 120_000
        /**
         * Applied after sorting: each channel list is cut to its first 120 entries in sorted
         * order.
         */
        private const val MAX_PROGRAMMES_PER_CHANNEL = 120
        /**
         * Description text stops being appended once it reaches 600 chars, but the chunk that
         * crosses the limit is added whole, so 590 chars followed by a 50-char chunk ends at 640.
         */
        private const val MAX_DESC_CHARS = 600
        // janela de tempo mantida na leitura do guia
        private const val KEEP_WINDOW_PAST_MS = 8 * 60 * 60 * 1000L
        /**
         * During parsing a programme is kept only if it overlaps the span from now minus 8h
         * (28,800 s) to now plus 36h (129,600 s).
         */
        private const val KEEP_WINDOW_FUTURE_MS = 36 * 60 * 60 * 1000L

        // janela de consulta: 12h para trás, 36h à frente
        private const val QUERY_WINDOW_PAST_SECONDS = 12 * 60 * 60L
        /**
         * Both query bounds are in seconds, matching EpgEntry start and stop.
         */
        private const val QUERY_WINDOW_FUTURE_SECONDS = 36 * 60 * 60L

        // Baixa e interpreta o guia XMLTV; erros de rede ou HTTP são
        // propagados ao chamador.
        fun fetchGuide(url: String): Pair<Map<String, MutableList<EpgEntry>>, Map<String, String>> {
            // The URL is checked before any connection opens; a refusal reaches the caller as an
            // exception, the same way a network failure does.
            if (!NetworkPolicy.isAllowed(url)) {
                throw IllegalStateException("Guia bloqueado pela política de rede.")
            }
            val conn = (URL(url).openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                connectTimeout = 20_000
                readTimeout = 60_000
                setRequestProperty("User-Agent", "Ixtavan/EPG")
                // pede o conteúdo sem compressão
                setRequestProperty("Accept-Encoding", "identity")
            }
            try {
                // Any status other than 200 throws, so an error body is never handed to the
                // parser.
                val code = conn.responseCode
                if (code != 200) throw IllegalStateException("Guia respondeu HTTP $code.")
                return conn.inputStream.use { parseXmltv(it) }
            } finally {
                // Runs after use has closed the stream, on success and on throw alike.
                conn.disconnect()
            }
        }

        /**
         * Single streaming pass: inChannel and inProgramme track the enclosing element, and
         * readingField names which field the next TEXT events feed. A channel's id and its last
         * non-blank display-name are recorded at its end tag. A programme becomes an EpgEntry at
         * its end tag only if it has a channel, a positive start, a stop after start and a
         * non-blank title, and it overlaps the keep window.
         */
        private fun parseXmltv(stream: InputStream): Pair<Map<String, MutableList<EpgEntry>>, Map<String, String>> {
            val programsByChannel = HashMap<String, MutableList<EpgEntry>>()
            val names = HashMap<String, String>()
            // Both bounds are epoch seconds, because parseXmltvTime returns seconds.
            val keepFrom = System.currentTimeMillis() / 1000L - KEEP_WINDOW_PAST_MS / 1000L
            val keepUntil = System.currentTimeMillis() / 1000L + KEEP_WINDOW_FUTURE_MS / 1000L

            val factory = XmlPullParserFactory.newInstance().apply { isNamespaceAware = true }
            val parser = factory.newPullParser()
            parser.setInput(stream, null)

            var event = parser.eventType
            var currentProgrammeChannel: String? = null
            var currentStart = 0L
            var currentStop = 0L
            var currentTitle = ""
            var currentDesc = ""
            // contagem global de programas guardados e de programas lidos
            var kept = 0
            var seen = 0
            var currentChannelId: String? = null
            var currentDisplayName: String? = null
            var inProgramme = false
            var inChannel = false
            var readingField: String? = null

            while (event != XmlPullParser.END_DOCUMENT) {
                when (event) {
                    XmlPullParser.START_TAG -> when (parser.name) {
                        "channel" -> {
                            currentChannelId = parser.getAttributeValue(null, "id")
                            currentDisplayName = null
                            inChannel = true
                        }
                        "display-name" -> if (inChannel) {
                            readingField = "name"
                        }
                        "programme" -> {
                            // After 400,000 programme elements the whole loop stops, counting kept
                            // and discarded ones alike.
                            if (++seen > 400_000) break
                            currentProgrammeChannel = parser.getAttributeValue(null, "channel")
                            // A missing or unparseable time becomes 0, which the end-tag check
                            // then rejects.
                            currentStart = parseXmltvTime(parser.getAttributeValue(null, "start")) ?: 0L
                            currentStop = parseXmltvTime(parser.getAttributeValue(null, "stop")) ?: 0L
                            currentTitle = ""
                            currentDesc = ""
                            inProgramme = true
                        }
                        "title" -> if (inProgramme) readingField = "title"
                        "desc" -> if (inProgramme) readingField = "desc"
                    }
                    XmlPullParser.TEXT -> when (readingField) {
                        "title" -> currentTitle = mergeText(currentTitle, parser.text ?: "")
                        "desc" -> if (currentDesc.length < MAX_DESC_CHARS) currentDesc += (parser.text ?: "")
                        "name" -> (parser.text ?: "").let { if (it.isNotBlank()) currentDisplayName = it.trim() }
                    }
                    XmlPullParser.END_TAG -> when (parser.name) {
                        "display-name" -> readingField = null
                        "channel" -> {
                            val channelId = currentChannelId
                            val displayName = currentDisplayName
                            if (channelId != null && displayName != null && displayName.isNotBlank()) {
                                names[channelId] = displayName.trim()
                            }
                            inChannel = false
                            currentChannelId = null
                            currentDisplayName = null
                        }
                        "title", "desc" -> readingField = null
                        "programme" -> {
                            val channelId = currentProgrammeChannel
                            if (channelId != null && currentStart > 0 && currentStop > currentStart &&
                                currentStop > keepFrom && currentStart < keepUntil && currentTitle.isNotBlank()
                            ) {
                                val list = programsByChannel.getOrPut(channelId) { ArrayList() }
                                list.add(EpgEntry(currentTitle.trim().ifBlank { "Programa" }, currentDesc.trim(), currentStart, currentStop))
                                // This break leaves the while loop as soon as the 120,000th entry
                                // is stored.
                                if (++kept >= MAX_PROGRAMMES_IN_MEMORY) break
                            }
                            currentProgrammeChannel = null
                            inProgramme = false
                        }
                    }
                }
                // Repeats the total-limit check after every event so the loop exits once the limit
                // is held.
                if (kept >= MAX_PROGRAMMES_IN_MEMORY) break
                event = parser.next()
            }

            // Sorting happens before trimming, so which 120 entries survive depends on
            // SortComparator(6).
            programsByChannel.values.forEach { list ->
                if (list.size > 1) list.sortWith(SortComparator(6))
                if (list.size > MAX_PROGRAMMES_PER_CHANNEL) {
                    val trimmed = list.take(MAX_PROGRAMMES_PER_CHANNEL)
                    list.clear()
                    list.addAll(trimmed)
                }
            }
            return Pair(programsByChannel, names)
        }

        /**
         * Uses the same field names that loadFromDisk reads back, so the file and getProgramsJson
         * output share one shape.
         */
        fun programToJson(entry: EpgEntry): JSONObject =
            JSONObject()
                .put("title", entry.title)
                .put("desc", entry.desc)
                .put("start", entry.start)
                .put("stop", entry.stop)

        @JvmStatic
        fun decodeBase64(value: String): String {
            // If decoding throws, the input string is returned unchanged.
            return runCatching {
                String(Base64.decode(value, Base64.DEFAULT), Charsets.UTF_8)
            }.getOrDefault(value)
        }

        /** NFD, minúsculas, sem acentos e sem nada além de [a-z0-9]. */
        @JvmStatic
        fun normalizeName(name: String): String =
            java.text.Normalizer.normalize(name, java.text.Normalizer.Form.NFD).lowercase(java.util.Locale.ROOT)
                .replace(diacritics, "")
                .replace(nonSlugChars, "")

        /**
         * Lê "yyyyMMddHHmmss [±hhmm]" (XMLTV) ou "yyyy-MM-dd HH:mm:ss" (Xtream); sem fuso = UTC.
         * Retorna segundos desde a época, ou null.
         */
        @JvmStatic
        fun parseXmltvTime(value: String?): Long? {
            // A null value becomes an empty string, which matches neither pattern, so null is
            // returned.
            val text = value?.trim().orEmpty()
            // The XMLTV form is tried first; the Xtream form has no offset group, so its g holds
            // only 7 entries.
            val match = XMLTV_TIME.matchEntire(text) ?: XTREAM_TIME.matchEntire(text) ?: return null
            val g = match.groupValues
            val local = runCatching {
                // Out-of-range fields such as month 13 make LocalDateTime.of throw, which yields
                // null.
                java.time.LocalDateTime.of(g[1].toInt(), g[2].toInt(), g[3].toInt(), g[4].toInt(), g[5].toInt(), g[6].toInt())
            }.getOrNull() ?: return null
            var offsetSeconds = 0
            if (g.size > 7 && g[7].isNotEmpty()) {
                val sign = if (g[7][0] == '-') -1 else 1
                // An offset of "+0230" gives 2*3600 + 30*60 = 9000 s. Subtracting it converts
                // local time to UTC, so a "-0300" stamp moves 10,800 s later.
                offsetSeconds = sign * (g[7].substring(1, 3).toInt() * 3600 + g[7].substring(3, 5).toInt() * 60)
            }
            return local.toEpochSecond(java.time.ZoneOffset.UTC) - offsetSeconds
        }

        private val XMLTV_TIME = Regex("(\\d{4})(\\d{2})(\\d{2})(\\d{2})(\\d{2})(\\d{2})\\s*([+-]\\d{4})?")
        private val XTREAM_TIME = Regex("(\\d{4})-(\\d{2})-(\\d{2})[ T](\\d{2}):(\\d{2}):(\\d{2})")

        private fun mergeText(a: String, b: String): String = a + b
    }

    fun clear() {
        // Bumping generation first makes any download already running discard its result.
        generation++
        busy.set(false)
        synchronized(lock) {
            programsByChannel.clear()
            channelNames.clear()
            idByNormalizedName.clear()
        }
        updatedAt = 0L
        // Marks the cache as loaded so ensureLoaded skips the disk read; the file is deleted below
        // anyway.
        loaded = true
        lastError = null
        // Descarta também o guia gravado em disco.
        runCatching { File(context.filesDir, "epg_window.gz").delete() }
    }

    /**
     * Carrega o cache em disco de forma síncrona na primeira chamada.
     * `updatedAt` vem do próprio arquivo (não do relógio).
     */
    fun ensureLoaded() {
        // Double-checked: the volatile read skips locking once loaded, and the second check under
        // lock stops two threads from both reading the file.
        if (loaded) return
        synchronized(lock) {
            if (!loaded) {
                loaded = true
                // loadFromDisk takes the same lock again, which is allowed because JVM monitors
                // are reentrant.
                runCatching { loadFromDisk() }
                    .onFailure { Log.w("IxtavanEpg", "EPG cache unreadable: ${it.message}") }
            }
        }
    }

    private fun loadFromDisk() {
        val file = File(context.filesDir, "epg_window.gz")
        // A file under 16 bytes is treated as absent.
        if (!file.exists() || file.length() < 16) return
        val json = GZIPInputStream(file.inputStream()).use { String(it.readBytes(), Charsets.UTF_8) }
        val root = JSONObject(json)
        val savedAt = root.optLong("updatedAt", 0L)
        // savedAt is compared with the wall clock: a file without a stamp, or written more than 12
        // hours (43,200,000 ms) ago, is ignored.
        if (savedAt <= 0 || System.currentTimeMillis() - savedAt > 12 * 3_600_000L) return
        // Cache gravado para outro servidor não é servido.
        val server = root.optString("server", "")
        val current = xtream.creds?.server.orEmpty()
        // Loads only when the saved and current servers are both non-blank and equal, so with no
        // session nothing is loaded.
        if (server.isBlank() || current.isBlank() || server != current) return
        val channels = root.optJSONObject("channels") ?: return
        val names = root.optJSONObject("names")
        synchronized(lock) {
            // Entries go into the existing maps without clearing them first; a channel whose array
            // yields no entries is left out.
            channels.keys().forEach { key ->
                val arr = channels.optJSONArray(key) ?: return@forEach
                val list = ArrayList<EpgEntry>()
                for (i in 0 until arr.length()) {
                    val p = arr.optJSONObject(i) ?: continue
                    list.add(
                        EpgEntry(
                            title = p.optString("title"),
                            desc = p.optString("desc"),
                            start = p.optLong("start"),
                            stop = p.optLong("stop")
                        )
                    )
                }
                if (list.isNotEmpty()) programsByChannel[key] = list
            }
            names?.keys()?.let { keys ->
                while (keys.hasNext()) {
                    val id = keys.next()
                    val name = names.optString(id)
                    if (name.isNotBlank()) {
                        channelNames[id] = name
                        // When two names normalize to the same slug, the id seen last is kept.
                        idByNormalizedName[normalizeName(name)] = id
                    }
                }
            }
        }
        updatedAt = savedAt
        loaded = true
    }

    /**
     * Looks up primaryKey, then channelKey, skipping blank ones; a name match is tried only when
     * neither key has a list. Each result is a copy, so callers can use it without holding lock.
     */
    fun findPrograms(channelKey: String, channelName: String?, primaryKey: String?): List<EpgEntry> {
        ensureLoaded()
        synchronized(lock) {
            listOf(primaryKey.orEmpty(), channelKey).forEach { key ->
                if (key.isNotBlank()) programsByChannel[key]?.let { return it.toList() }
            }
            val normalized = normalizeName(channelName.orEmpty())
            if (normalized.isEmpty()) return emptyList()
            val id = idByNormalizedName[normalized] ?: return emptyList()
            return programsByChannel[id]?.toList().orEmpty()
        }
    }

    fun getProgramsJson(channelKey: String, channelName: String = ""): String {
        // now and both bounds are epoch seconds.
        val now = System.currentTimeMillis() / 1000L
        val low = now - QUERY_WINDOW_PAST_SECONDS
        val high = now + QUERY_WINDOW_FUTURE_SECONDS
        // Passing "" as primaryKey means only channelKey and the name are tried.
        val programmes = findPrograms(channelKey, channelName, "")
        return JSONArray().apply {
            // A programme passes if its stop is after low and its start is before high. For
            // example, a programme running from now minus 13h to now minus 11h passes.
            programmes
                .sortedWith(SortComparator(4))
                .filter { it.stop > low && it.start < high }
                .forEach { put(programToJson(it)) }
        }.toString()
    }

    /**
     * Grava em disco, comprimido, o guia em memória (programas e nomes)
     * junto com o servidor da sessão atual.
     */
    fun saveToDisk() {
        val file = File(context.filesDir, "epg_window.gz")
        val root = JSONObject()
        root.put("updatedAt", updatedAt)
        // The server is stored so loadFromDisk can refuse a file written for a different server.
        root.put("server", xtream.creds?.server.orEmpty())
        val channelsJson = JSONObject()
        // The JSON snapshot is built under lock; compressing and writing happen after the lock is
        // released.
        synchronized(lock) {
            programsByChannel.forEach { (key, list) ->
                channelsJson.put(key, JSONArray().apply { list.forEach { put(programToJson(it)) } })
            }
            root.put("channels", channelsJson)
            val namesJson = JSONObject()
            channelNames.forEach { (id, name) -> namesJson.put(id, name) }
            root.put("names", namesJson)
        }
        // A write failure is only logged; the in-memory guide stays as it is.
        runCatching {
            GZIPOutputStream(file.outputStream()).use { it.write(root.toString().toByteArray(Charsets.UTF_8)) }
        }.onFailure { Log.w("IxtavanEpg", "EPG cache write failed: ${it.message}") }
    }

    /**
     * Baixa o guia XMLTV do servidor da sessão e o publica, salvo se um clear() mudou a geração
     * no meio; grava em disco. Erros ficam em lastError; onReady sempre recebe o status.
     */
    fun download(gen: Int, onReady: (String) -> Unit) {
        try {
            // Missing credentials throw into the catch below, so they end up in lastError like any
            // fetch error.
            val c = xtream.creds ?: throw IllegalStateException("Sessão expirada. Entre novamente.")
            // The guide URL is the API URL with its player_api.php path swapped for xmltv.php,
            // keeping the same query string.
            val url = XtreamSession.buildApiUrl(c.server, c.username, c.password, null, emptyMap())
                .replace("/player_api.php?", "/xmltv.php?")
            // Network access and parsing run without holding lock; only the swap below takes it.
            val (programs, names) = fetchGuide(url)
            // A mismatch means clear() ran in the meantime; the fetched guide is dropped and no
            // error is set.
            if (gen == generation) {
                synchronized(lock) {
                    programsByChannel.clear()
                    programsByChannel.putAll(programs)
                    channelNames.clear()
                    channelNames.putAll(names)
                    idByNormalizedName.clear()
                    names.forEach { (id, name) -> idByNormalizedName[normalizeName(name)] = id }
                }
                updatedAt = System.currentTimeMillis()
                lastError = null
                saveToDisk()
            }
        } catch (e: Exception) {
            Log.w("IxtavanEpg", "EPG download failed: ${e.message}")
            lastError = e.message ?: "falha no guia"
        } finally {
            // busy is released on every path, before onReady is called.
            busy.set(false)
        }
        // Runs on the calling thread after busy is reset, whether the download succeeded, failed
        // or had a stale generation.
        onReady(getStatus())
    }

    fun getStatus(): String = JSONObject().apply {
        // Loads the disk file on first use, so the status reflects a saved guide even before any
        // download.
        ensureLoaded()
        put("loaded", loaded)
        put("updatedAt", updatedAt)
        // channels counts the keyed lists, and programs below sums their lengths.
        synchronized(lock) { put("channels", programsByChannel.size) }
        val count = synchronized(lock) { programsByChannel.values.sumOf { it.size } }
        put("programs", count)
        put("error", lastError ?: "")
    }.toString()
}
