/*
 * Builds and caches a catalog of panel streams, then serves it as home-feed JSON and search
 * results. ensureCatalog fills the in-memory list from a gzip TSV file on disk, or else fetches
 * the vod, live and series lists from the panel, and publishes the list under generationLock.
 * Publishing also writes the TSV file, a home feed JSON file and a SQLite FTS4 database. Each
 * cache is tied to the panel server and counts as stale after 24 hours. invalidate() bumps a
 * generation counter and deletes all three files, so a build still in flight throws instead of
 * publishing.
 */
package app.epg

import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.util.JsonReader
import android.util.JsonToken
import android.util.Log
import app.text.SortKeys
import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.File
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.util.ArrayList
import java.util.LinkedHashMap
import java.util.concurrent.Callable
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream
import org.json.JSONArray
import org.json.JSONObject

/**
 * In-app catalog index and local search.
 */
class CatalogSearch(
    private val context: Context,
    private val panel: XtreamSession,
) {
    /**
     * Guards the generation counter and the publishing of catalog, so a build's stale check and
     * its writes happen together.
     */
    private val generationLock = Any()
    /**
     * Lets only one catalog build run at a time; a second caller waits here and then sees the
     * published list.
     */
    private val catalogLock = Any()
    /**
     * Guards searchDb and the FTS database file; it is taken again inside openFtsDb, which works
     * because JVM monitors are reentrant.
     */
    private val ftsLock = Any()

    /**
     * Published catalog; an empty list means not loaded. invalidate() swaps in a new empty list
     * rather than clearing this one, so callers holding a snapshot still see their items.
     */
    @Volatile private var catalog: List<StreamItem> = emptyList()
    /**
     * Counts invalidations; a build records it at start and drops its result if the count has
     * moved on.
     */
    @Volatile private var generation = 0
    /**
     * True only while ensureCatalog is building; homeFeedJson reports it in its not-ready reply.
     */
    @Volatile private var building = false
    /**
     * Set from outside to stop a fetch; fetchSection checks it before each array element, and
     * ensureCatalog resets it to false at the start of each build.
     */
    @JvmField
    @Volatile var cancelled = false
    /**
     * Last stage name sent to progressListener; it is the empty string when no build is running.
     */
    @Volatile private var stage = ""
    /**
     * Called synchronously on whichever thread runs setStage, with values such as "catalog",
     * "feed", "live", "movies", "series" or "".
     */
    @JvmField
    @Volatile var progressListener: ((String) -> Unit)? = null
    /**
     * Open FTS database shared by every search; it is replaced or closed only while ftsLock is
     * held.
     */
    @Volatile private var searchDb: SQLiteDatabase? = null

    /**
     * Stores the stage before notifying, so a concurrent homeFeedJson sees the same value the
     * listener gets.
     */
    private fun setStage(value: String) {
        stage = value
        progressListener?.invoke(value)
    }

    /**
     * The generation is bumped and the catalog cleared under the lock. catalogLock is not taken,
     * so this does not wait for a running fetch; that build discards its own result instead.
     */
    fun invalidate() {
        synchronized(generationLock) {
            generation++
            catalog = emptyList()
        }
        // Deletion errors are ignored; a file left behind is rejected later by the server and
        // 24-hour checks.
        try {
            File(context.filesDir, HOME_FEED_FILE).delete()
        } catch (e: Throwable) { }
        try {
            File(context.filesDir, INDEX_FILE).delete()
        } catch (e: Throwable) { }
        // Closing under ftsLock means no search is using the database when the handle is dropped
        // and the file is removed.
        synchronized(ftsLock) {
            runCatching { searchDb?.close() }
            searchDb = null
            runCatching {
                File(context.filesDir, FTS_FILE).delete()
            }
        }
    }

    /**
     * Never triggers a fetch. It returns the cached feed file if it matches year, server and age,
     * or builds a feed from an already loaded catalog, or else returns a status object with ready
     * false.
     */
    fun homeFeedJson(year: Int): String {
        val cached = loadHomeFeed(year)
        if (cached != null) return cached
        val snapshot = catalog
        // Reports building and stage so a caller can poll until ensureCatalog, run elsewhere, has
        // finished.
        if (snapshot.isEmpty()) {
            return JSONObject().apply {
                put("ready", false)
                put("building", building)
                put("stage", stage)
            }.toString()
        }
        setStage("feed")
        val feed = buildHomeFeed(year, snapshot)
        // After an invalidate() the snapshot belongs to the old session, so it is not cached.
        synchronized(generationLock) { if (catalog === snapshot) writeHomeFeed(feed) }
        return feed.toString()
    }

    /**
     * Unlike homeFeedJson this may block on a full catalog fetch. The row holds up to 500 items
     * and falls back to the newest year when the requested one is sparse. An unknown rowId yields
     * "{}".
     */
    fun homeRowJson(year: Int, rowId: String): String {
        val snapshot = ensureCatalog()
        val movieYear = yearOrMax(snapshot, "vod", year)
        val seriesYear = yearOrMax(snapshot, "series", year)
        return when (rowId) {
            "moviesYear" -> yearRow(snapshot, "vod", movieYear, all = true)
            "seriesYear" -> yearRow(snapshot, "series", seriesYear, all = true)
            "acclaimedMovies" -> acclaimedRow("vod", snapshot, all = true)
            "acclaimedSeries" -> acclaimedRow("series", snapshot, all = true)
            else -> JSONObject()
        }.toString()
    }

    /**
     * Tries three paths in order: a fresh FTS database already on disk, then an FTS index built
     * from the catalog (possibly fetching it), then a linear scan if building or querying the
     * index throws.
     */
    fun search(query: String): String {
        val q = SortKeys.normalize(query)
        // Queries shorter than two characters after normalizing return an empty JSON array without
        // loading anything.
        if (q.length < 2) return "[]"
        searchIndexed(q)?.let { return it }
        val snapshot = ensureCatalog()
        // If ensureCatalog itself throws, the exception reaches the caller; only index errors fall
        // back.
        return runCatching { searchWithIndex(snapshot, q) }.getOrElse { searchFallback(snapshot, q) }
    }

    /** Builds the FTS index ahead of the first search; never throws (launchJob has no handler). */
    fun warmSearch() {
        runCatching { buildFtsIndex(ensureCatalog()) }
    }

    /**
     * Uses double-checked locking: a lock-free read of the volatile catalog, then a second read
     * under catalogLock after any concurrent build has finished.
     */
    fun ensureCatalog(): List<StreamItem> {
        catalog.takeIf { it.isNotEmpty() }?.let { return it }
        synchronized(catalogLock) {
            catalog.takeIf { it.isNotEmpty() }?.let { return it }
            // The disk index is tried before the network; it sets catalog itself on success.
            if (loadIndexFromDisk()) return catalog
            // Captured before the fetch so the comparison below detects any invalidate() during
            // it.
            val gen = generation
            // Clears a cancel request left over from a previous build.
            cancelled = false
            building = true
            try {
                setStage("catalog")
                val built = fetchCatalogParallel(gen)
                // If invalidate() ran while the fetch was in flight, the generation no longer
                // matches, so the fetched list belongs to an old session and is thrown away
                // instead of being published. The check and the writes share generationLock, so
                // an invalidate() that comes during the writes waits and then deletes them.
                synchronized(generationLock) {
                    if (gen != generation) throw IllegalStateException("Catálogo alterado. Tente novamente.")
                    // A cancel that came after the last item was read still throws here, so the
                    // list is never published.
                    if (cancelled) throw IllegalStateException(CATALOG_CANCELLED)
                    catalog = built
                    writeIndexFile(built)
                    setStage("feed")
                    // The feed is built for the current calendar year right after publishing, so
                    // the first homeFeedJson call can read it from disk.
                    writeHomeFeed(buildHomeFeed(java.util.Calendar.getInstance().get(java.util.Calendar.YEAR), built))
                    // An FTS failure is only logged; search() can still build the index later or
                    // scan the list.
                    runCatching { buildFtsIndex(built) }.exceptionOrNull()?.let {
                        Log.w("IxtavanSearch", "FTS build failed", it)
                    }
                }
                return built
            } finally {
                building = false
                setStage("")
            }
        }
    }

    /**
     * Returns true and sets catalog only for a file whose header has the expected version, is
     * under 24 hours old and names the current server. A missing, short, stale or unreadable file,
     * or one without items, returns false.
     */
    private fun loadIndexFromDisk(): Boolean {
        val file = File(context.filesDir, INDEX_FILE)
        // Files under 32 bytes cannot hold a header and one row, so they are skipped without
        // opening.
        if (!file.exists() || file.length() < 32L) return false
        return runCatching {
            BufferedReader(InputStreamReader(GZIPInputStream(file.inputStream()), Charsets.UTF_8), 8192).use { reader ->
                val header = reader.readLine()?.split('\t') ?: return false
                // The header is version, write time in milliseconds and server, separated by tabs,
                // as written by writeIndexFile.
                if (header.size < 3 || header[0] != CATALOG_INDEX_VERSION) return false
                val cachedAt = header[1].toLongOrNull() ?: return false
                if (System.currentTimeMillis() - cachedAt > 24 * 60 * 60 * 1000L) return false
                // With no session the server compares as the empty string, so only a file written
                // without a session would match.
                if (header[2] != (panel.creds?.server ?: "")) return false
                val items = ArrayList<StreamItem>(50_000)
                for (line in reader.lineSequence()) {
                    if (line.isBlank()) continue
                    // The limit keeps any extra tabs inside the thirteenth column, which holds the
                    // normalized name, after the twelve fixed columns.
                    val cols = line.split('\t', limit = 13)
                    // Short rows are skipped rather than failing the whole load.
                    if (cols.size < 13) continue
                    items.add(
                        StreamItem(
                            kind = cols[0], id = cols[1], name = cols[2], normalized = cols[12], icon = cols[3],
                            categoryId = cols[4], ext = cols[5], num = cols[6], epg = cols[7],
                            archive = cols[8] == "1", rating = cols[9],
                            year = cols[10].toIntOrNull() ?: 0, added = cols[11].toLongOrNull() ?: 0L,
                        ),
                    )
                }
                if (items.isEmpty()) return false
                catalog = items
                true
            }
        }.getOrDefault(false)
    }

    /**
     * Runs the three section fetches on a three-thread pool and merges them in the order vod,
     * live, series. If any fails, it retries all three one after another on the calling thread.
     */
    private fun fetchCatalogParallel(gen: Int): ArrayList<StreamItem> {
        val abort = AtomicBoolean(false)
        val pool = Executors.newFixedThreadPool(3)
        try {
            var failure: Throwable? = null
            // invokeAll blocks until all three tasks finish; each result is read in order and the
            // first failure's cause is kept.
            val lists = pool.invokeAll(
                listOf(
                    Callable { ArrayList<StreamItem>().also { fetchSection("vod", "get_vod_streams", it, abort) } },
                    Callable { ArrayList<StreamItem>().also { fetchSection("live", "get_live_streams", it, abort) } },
                    Callable { ArrayList<StreamItem>().also { fetchSection("series", "get_series", it, abort) } },
                ),
            ).map { future ->
                try {
                    future.get()
                } catch (e: ExecutionException) {
                    abort.set(true)
                    if (failure == null) failure = e.cause ?: e
                    null
                }
            }
            // Rethrowing here sends a single task failure into the sequential retry below.
            failure?.let { throw it }
            val merged = ArrayList<StreamItem>()
            for (part in lists.filterNotNull()) merged.addAll(part)
            return merged
        } catch (e: Throwable) {
            // Cancels, invalidations and blocked destinations are passed on unchanged, because a
            // retry would fail or be discarded the same way.
            if (cancelled || e.message == CATALOG_CANCELLED || gen != generation || e is SecurityException) {
                throw e
            }
            Log.w("IxtavanCatalog", "parallel catalog failed; retrying sequentially", e)
            // The serial calls pass no abort flag, so only cancelled can stop them.
            abort.set(false)
            // The serial list is ordered live, vod, series, unlike the parallel merge.
            val serial = ArrayList<StreamItem>(50_000)
            setStage("live")
            fetchSection("live", "get_live_streams", serial)
            setStage("movies")
            fetchSection("vod", "get_vod_streams", serial)
            setStage("series")
            fetchSection("series", "get_series", serial)
            return serial
        } finally {
            pool.shutdownNow()
        }
    }

    /**
     * Streams one panel list into sink, checking cancel and abort before each element, and skips
     * entries without an id or name. A non-array body, a non-2xx status, a blocked URL or a
     * missing session throws.
     */
    private fun fetchSection(
        kind: String,
        action: String,
        sink: ArrayList<StreamItem>,
        abort: AtomicBoolean? = null,
    ) {
        // Credentials are read again for each section, so a logout during a fetch fails the next
        // section.
        val session = panel.creds ?: throw IllegalStateException("Sessão expirada. Entre novamente.")
        val url = XtreamSession.buildApiUrl(session.server, session.username, session.password, action, emptyMap())
        // NetworkPolicy is checked before any connection is opened, and the SecurityException it
        // leads to is never retried.
        if (!NetworkPolicy.isAllowed(url)) throw SecurityException("Destino bloqueado pela política de rede.")
        val connection = URL(url).openConnection() as HttpURLConnection
        connection.requestMethod = "GET"
        connection.connectTimeout = 20_000
        connection.readTimeout = 90_000
        connection.instanceFollowRedirects = true
        connection.setRequestProperty("User-Agent", "Ixtavan/1.0")
        connection.setRequestProperty("Accept", "application/json, text/plain, */*")
        val code = connection.responseCode
        if (code !in 200..299) {
            connection.disconnect()
            throw IllegalStateException("Painel respondeu HTTP $code.")
        }
        // ConnectionStream is closed by use once parsing ends or throws.
        ConnectionStream(connection, connection.inputStream).use { input ->
            JsonReader(InputStreamReader(input, Charsets.UTF_8)).use { reader ->
                reader.isLenient = true
                // A JSON object or other value is consumed and reported as an error instead of
                // being parsed as items.
                if (reader.peek() != JsonToken.BEGIN_ARRAY) {
                    reader.skipValue()
                    throw IllegalStateException("O painel não retornou a lista de $kind.")
                }
                reader.beginArray()
                while (reader.hasNext()) {
                    // A parallel failure or an outside cancel stops reading at the next element
                    // and discards the partial list.
                    if (cancelled || abort?.get() == true) throw IllegalStateException(CATALOG_CANCELLED)
                    reader.beginObject()
                    var streamId = ""
                    var name = ""
                    var icon = ""
                    var category = ""
                    var ext = ""
                    var num = ""
                    var epg = ""
                    var rating = ""
                    var releaseDate = ""
                    var archive = false
                    var added = 0L
                    while (reader.hasNext()) {
                        when (reader.nextName()) {
                            "stream_id", "series_id" -> streamId = readValueAsString(reader)
                            "name" -> name = readValueAsString(reader)
                            "stream_icon", "cover" -> icon = readValueAsString(reader)
                            "category_id" -> category = readValueAsString(reader)
                            "container_extension" -> ext = readValueAsString(reader)
                            "num" -> num = readValueAsString(reader)
                            "epg_channel_id" -> epg = readValueAsString(reader)
                            "rating" -> rating = readValueAsString(reader)
                            "releaseDate", "release_date" -> releaseDate = readValueAsString(reader)
                            "tv_archive" -> {
                                // Only the value 1, as a number or a numeric string, counts as
                                // archived; "true", null or other values give false.
                                archive = when (reader.peek()) {
                                    JsonToken.NUMBER -> reader.nextInt()
                                    JsonToken.STRING -> reader.nextString().toIntOrNull() ?: 0
                                    JsonToken.NULL -> { reader.nextNull(); 0 }
                                    else -> { reader.skipValue(); 0 }
                                } == 1
                            }
                            "last_modified", "added" -> {
                                // Both keys fill the same field, so whichever appears later in the
                                // object wins; values that do not parse give 0.
                                added = when (reader.peek()) {
                                    JsonToken.NUMBER -> reader.nextLong()
                                    JsonToken.STRING -> reader.nextString().toLongOrNull() ?: 0L
                                    JsonToken.NULL -> { reader.nextNull(); 0L }
                                    else -> { reader.skipValue(); 0L }
                                }
                            }
                            else -> reader.skipValue()
                        }
                    }
                    reader.endObject()
                    // Entries with a blank id or name are dropped after their object is fully
                    // consumed, which keeps the reader in step.
                    if (streamId.isBlank() || name.isBlank()) continue
                    // The year comes from SortKeys.releaseYear using the name and the release date
                    // text.
                    sink.add(
                        StreamItem(
                            kind = kind,
                            id = streamId,
                            name = name.trim(),
                            normalized = SortKeys.normalize(name),
                            icon = icon,
                            categoryId = category,
                            ext = ext,
                            num = num,
                            epg = epg,
                            archive = archive,
                            rating = rating,
                            year = SortKeys.releaseYear(name, releaseDate),
                            added = added,
                        ),
                    )
                }
                reader.endArray()
            }
        }
    }

    /**
     * Assembles the feed: up to four 20-item rows, each kept only if its total is above zero, plus
     * one hero item. It is marked version 2 and stamped with time and server so loadHomeFeed can
     * check it later.
     */
    private fun buildHomeFeed(year: Int, snapshot: List<StreamItem>): JSONObject {
        val movieYear = yearOrMax(snapshot, "vod", year)
        val seriesYear = yearOrMax(snapshot, "series", year)
        val moviesYear = yearRow(snapshot, "vod", movieYear, all = false)
        val showsYear = yearRow(snapshot, "series", seriesYear, all = false)
        val premMovies = acclaimedRow("vod", snapshot, all = false)
        val premSeries = acclaimedRow("series", snapshot, all = false)
        val rows = JSONArray()
        if (moviesYear.optInt("total") > 0) rows.put(moviesYear)
        if (showsYear.optInt("total") > 0) rows.put(showsYear)
        if (premMovies.optInt("total") > 0) rows.put(premMovies)
        if (premSeries.optInt("total") > 0) rows.put(premSeries)
        var hero = JSONObject.NULL as Any
        // The hero pool is this year's rated movies, best rated first; series of the chosen series
        // year are used only when no movie qualifies.
        val heroPool = snapshot.filter { it.kind == "vod" && it.year == movieYear && it.rating.isNotBlank() }
            .sortedByDescending { it.rating.toDoubleOrNull() ?: 0.0 }
        val fallbackPool = snapshot.filter { it.kind == "series" && it.year == seriesYear && it.rating.isNotBlank() }
            .sortedByDescending { it.rating.toDoubleOrNull() ?: 0.0 }
        val pool = heroPool.ifEmpty { fallbackPool }
        if (pool.isNotEmpty()) {
            // Rotates the hero daily. For example, with 7 candidates on day 100 the index is 100 %
            // 7 = 2, so the third best rated is picked.
            val pick = pool[java.util.Calendar.getInstance().get(java.util.Calendar.DAY_OF_YEAR) % pool.size]
            hero = pick.toJson()
        }
        return JSONObject().apply {
            put("ready", true)
            put("version", 2)
            put("builtAt", System.currentTimeMillis())
            put("server", panel.creds?.server ?: "")
            put("year", year)
            put("hero", hero)
            put("rows", rows)
        }
    }

    /**
     * Lists one kind's items for a single year, leaving out those with a blank normalized name.
     * Newest added comes first, then higher rating, then name.
     */
    private fun yearRow(snapshot: List<StreamItem>, kind: String, pickedYear: Int, all: Boolean): JSONObject {
        val items = snapshot.filter { it.kind == kind && it.year == pickedYear && it.normalized.isNotBlank() }
        val sorted = items.sortedWith(
            compareByDescending<StreamItem> { it.added }
                .thenByDescending { it.rating.toDoubleOrNull() ?: 0.0 }
                .thenBy { it.name },
        )
        // Runs on the sorted list, so among titles with equal score the earlier one in this order
        // is kept.
        val chunk = dedupeByTitle(sorted)
        val title = if (kind == "series") "Séries novas" else "Lançamentos"
        return rowJson(if (kind == "series") "seriesYear" else "moviesYear", title, kind, pickedYear, chunk, all)
    }

    private fun acclaimedRow(kind: String, snapshot: List<StreamItem>, all: Boolean): JSONObject {
        // Only ratings that parse as at least 7.0 qualify; blank or non-numeric ratings are left
        // out.
        val items = snapshot.filter { it.kind == kind }
            .filter { it.rating.toDoubleOrNull()?.let { r -> r >= 7.0 } == true }
            .sortedWith(
                compareByDescending<StreamItem> { it.rating.toDoubleOrNull() ?: 0.0 }
                    .thenByDescending { it.year }
                    .thenBy { it.name },
            )
        val chunk = dedupeByTitle(items)
        val title = if (kind == "series") "Séries aclamadas" else "Aclamados"
        return rowJson(if (kind == "series") "acclaimedSeries" else "acclaimedMovies", title, kind, 0, chunk, all)
    }

    private fun rowJson(id: String, title: String, kind: String, year: Int, items: List<StreamItem>, all: Boolean): JSONObject {
        val itemsArr = JSONArray()
        // total counts the whole deduped list, but items holds at most 500 entries for a full row
        // or 20 for the feed.
        items.take(if (all) 500 else 20).forEach { itemsArr.put(it.toJson()) }
        return JSONObject().apply {
            put("id", id)
            put("title", title)
            put("kind", kind)
            // Year 0, as passed by acclaimedRow, leaves the year key out.
            if (year > 0) put("year", year)
            put("total", items.size)
            put("items", itemsArr)
        }
    }

    /**
     * Keeps the requested year when it has at least MIN_YEAR_ITEMS items of this kind with an
     * icon. Otherwise it uses the latest year present. For example, with 2025 asked, 5 iconed
     * movies from 2025 and newest movie year 2024, it returns 2024.
     */
    private fun yearOrMax(snapshot: List<StreamItem>, kind: String, requested: Int): Int {
        val present = snapshot.count { it.kind == kind && it.year == requested && it.icon.isNotBlank() }
        if (present >= MIN_YEAR_ITEMS) return requested
        // Falls back to the requested year only when no item of this kind has a non-blank
        // normalized name.
        return snapshot.filter { it.kind == kind && it.normalized.isNotBlank() }
            .maxOfOrNull { it.year } ?: requested
    }

    /**
     * Write errors are swallowed, and a half-written file simply fails to load next time and
     * triggers a fetch.
     */
    private fun writeIndexFile(items: List<StreamItem>) {
        runCatching {
            BufferedWriter(OutputStreamWriter(GZIPOutputStream(File(context.filesDir, INDEX_FILE).outputStream()), Charsets.UTF_8), 8192).use { writer ->
                writer.write("$CATALOG_INDEX_VERSION\t${System.currentTimeMillis()}\t${panel.creds?.server ?: ""}")
                writer.newLine()
                // Row layout: kind, id, name, icon, category, ext, num, epg, archive, rating, year, added, normalized
                items.forEach { item ->
                    writer.write(
                        listOf(
                            item.kind, item.id, item.name.sanitizeField(), item.icon.sanitizeField(),
                            item.categoryId.sanitizeField(), item.ext.sanitizeField(), item.num.sanitizeField(),
                            item.epg.sanitizeField(), if (item.archive) "1" else "0", item.rating.sanitizeField(),
                            item.year.toString(), item.added.toString(), item.normalized.sanitizeField(),
                        ).joinToString("\t"),
                    )
                    writer.newLine()
                }
            }
        }
    }

    /**
     * Tabs and line breaks would split a row or column when the file is read back, so each becomes
     * a space.
     */
    private fun String.sanitizeField(): String = replace('\t', ' ').replace('\n', ' ').replace('\r', ' ')

    private fun writeHomeFeed(feed: JSONObject) {
        runCatching {
            File(context.filesDir, HOME_FEED_FILE).writeText(feed.toString(), Charsets.UTF_8)
        }
    }

    /**
     * Returns the cached feed only if its version is 1 or 2, it is for this year and server, it is
     * under 24 hours old and it is marked ready. Any read or parse error gives null.
     */
    private fun loadHomeFeed(year: Int): String? {
        val file = File(context.filesDir, HOME_FEED_FILE)
        if (!file.exists() || file.length() < 32L) return null
        return runCatching {
            val json = file.readText(Charsets.UTF_8)
            val obj = JSONObject(json)
            val version = obj.optInt("version", 0)
            if (version !in 1..2) return null
            if (obj.optInt("year", 0) != year) return null
            if (obj.optString("server") != (panel.creds?.server ?: "")) return null
            val builtAt = obj.optLong("builtAt", 0)
            if (builtAt <= 0 || System.currentTimeMillis() - builtAt > 24 * 60 * 60 * 1000L) return null
            if (!obj.optBoolean("ready", false)) return null
            // Version 1 files get the current titles for the two year rows, are rewritten as
            // version 2 and returned.
            if (version != 2) {
                obj.optJSONArray("rows")?.let { rows ->
                    for (i in 0 until rows.length()) {
                        val row = rows.optJSONObject(i) ?: continue
                        when (row.optString("id")) {
                            "moviesYear" -> row.put("title", "Lançamentos")
                            "seriesYear" -> row.put("title", "Séries novas")
                        }
                    }
                }
                obj.put("version", 2)
                writeHomeFeed(obj)
                obj.toString()
            } else {
                json
            }
        }.getOrNull()
    }

    /**
     * Converts a scalar to text: numbers keep their literal form, null becomes "", and arrays or
     * objects are skipped as "".
     */
    private fun readValueAsString(reader: JsonReader): String {
        return when (reader.peek()) {
            JsonToken.STRING -> reader.nextString().trim()
            JsonToken.NUMBER -> reader.nextString().trim()
            JsonToken.BOOLEAN -> reader.nextBoolean().toString()
            JsonToken.NULL -> { reader.nextNull(); "" }
            else -> { reader.skipValue(); "" }
        }
    }

    /**
     * Queries only an index already open or on disk and never builds one; null means no fresh
     * index or a failed query.
     */
    private fun searchIndexed(query: String): String? {
        return synchronized(ftsLock) {
            val db = openCachedFtsDb() ?: return null
            runCatching {
                searchFts(db, query)
            }.getOrNull()
        }
    }

    /**
     * Builds the index if needed. With an empty snapshot or a failed build it scans the list
     * instead.
     */
    private fun searchWithIndex(snapshot: List<StreamItem>, q: String): String = synchronized(ftsLock) {
        val db = openFtsDb(snapshot)
        if (db != null) searchFts(db, q) else searchFallback(snapshot, q)
    }

    private fun buildFtsIndex(snapshot: List<StreamItem>) {
        synchronized(ftsLock) {
            openFtsDb(snapshot)
        }
    }

    /**
     * Reuses the open handle while it stays fresh for this server; otherwise it opens the file,
     * keeping it only if its meta rows pass isIndexFresh.
     */
    private fun openCachedFtsDb(): SQLiteDatabase? {
        val server = panel.creds?.server ?: ""
        searchDb?.let { if (isIndexFresh(it, server)) return it }
        val file = File(context.filesDir, FTS_FILE)
        // Files under 1024 bytes are not opened.
        if (!file.exists() || file.length() < 1024L) return null
        val opened = runCatching {
            SQLiteDatabase.openDatabase(file.path, null, SQLiteDatabase.OPEN_READWRITE)
        }.getOrNull() ?: return null
        return if (isIndexFresh(opened, server)) {
            searchDb = opened
            opened
        } else {
            runCatching { opened.close() }
            null
        }
    }

    /**
     * Returns a fresh FTS database for this server, either reusing the open handle or file, or
     * rebuilding from the snapshot. Returns null for an empty snapshot or a failed build.
     */
    private fun openFtsDb(snapshot: List<StreamItem>): SQLiteDatabase? {
        if (snapshot.isEmpty()) return null
        val server = panel.creds?.server ?: ""
        searchDb?.let { if (isIndexFresh(it, server)) return it }
        synchronized(ftsLock) {
            // A stale open handle is closed before the file is checked or replaced.
            searchDb?.let { runCatching { it.close() }; searchDb = null }
            val file = File(context.filesDir, FTS_FILE)
            if (file.exists()) {
                val existing = runCatching {
                    SQLiteDatabase.openDatabase(file.path, null, SQLiteDatabase.OPEN_READWRITE)
                }.getOrNull()
                if (existing != null && isIndexFresh(existing, server)) {
                    searchDb = existing
                    return existing
                }
                runCatching { existing?.close() }
                // A stale or unopenable file is deleted so the tables below are created from
                // scratch.
                file.delete()
            }
            val db = runCatching { SQLiteDatabase.openOrCreateDatabase(file, null) }.getOrNull() ?: return null
            try {
                db.execSQL(
                    "CREATE TABLE entries (kind TEXT NOT NULL, id TEXT NOT NULL, name TEXT NOT NULL, normalized TEXT NOT NULL, icon TEXT NOT NULL, category_id TEXT NOT NULL, ext TEXT NOT NULL, num TEXT NOT NULL, epg TEXT NOT NULL, archive INTEGER NOT NULL, rating TEXT NOT NULL, year INTEGER NOT NULL, added INTEGER NOT NULL, PRIMARY KEY(kind, id))",
                )
                // The third column holds the normalized name reversed, so a prefix match on it
                // finds words that end with the query.
                db.execSQL("CREATE VIRTUAL TABLE catalog_fts USING fts4(name, normalized, reversed)")
                db.execSQL("CREATE TABLE meta (key TEXT PRIMARY KEY, value TEXT NOT NULL)")
                db.beginTransaction()
                try {
                    val insert = db.compileStatement(
                        "INSERT OR REPLACE INTO entries(kind,id,name,normalized,icon,category_id,ext,num,epg,archive,rating,year,added) VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?)",
                    )
                    // Each FTS row reuses the rowid of its entries row, which lets searchFts join
                    // the two tables by rowid.
                    val insertFts = db.compileStatement("INSERT INTO catalog_fts(rowid,name,normalized,reversed) VALUES(?,?,?,?)")
                    snapshot.forEach { item ->
                        insert.clearBindings()
                        insert.bindString(1, item.kind)
                        insert.bindString(2, item.id)
                        insert.bindString(3, item.name)
                        insert.bindString(4, item.normalized)
                        insert.bindString(5, item.icon)
                        insert.bindString(6, item.categoryId)
                        insert.bindString(7, item.ext)
                        insert.bindString(8, item.num)
                        insert.bindString(9, item.epg)
                        insert.bindLong(10, if (item.archive) 1L else 0L)
                        insert.bindString(11, item.rating)
                        insert.bindLong(12, item.year.toLong())
                        insert.bindLong(13, item.added)
                        // INSERT OR REPLACE makes a repeated kind and id replace the earlier row,
                        // and the new rowid is used for the FTS row.
                        val rowId = insert.executeInsert()
                        insertFts.clearBindings()
                        insertFts.bindLong(1, rowId)
                        insertFts.bindString(2, item.name)
                        insertFts.bindString(3, item.normalized)
                        insertFts.bindString(4, item.normalized.reversed())
                        insertFts.executeInsert()
                    }
                    insert.close()
                    insertFts.close()
                    // Meta rows are written in the same transaction, so a build that fails midway
                    // leaves no version row and isIndexFresh rejects it.
                    val meta = db.compileStatement("INSERT INTO meta(key,value) VALUES(?,?)")
                    meta.bindString(1, "version")
                    meta.bindString(2, CATALOG_INDEX_VERSION)
                    meta.executeInsert()
                    meta.bindString(1, "server")
                    meta.bindString(2, server)
                    meta.executeInsert()
                    meta.bindString(1, "builtAt")
                    meta.bindString(2, System.currentTimeMillis().toString())
                    meta.executeInsert()
                    meta.close()
                    db.setTransactionSuccessful()
                } finally {
                    db.endTransaction()
                }
                searchDb = db
                return db
            } catch (e: Exception) {
                Log.w("IxtavanSearch", "FTS build failed", e)
                runCatching { db.close() }
                runCatching { file.delete() }
                return null
            }
        }
    }

    /**
     * Fresh means the meta rows hold the current version, the same server and a build time under
     * 24 hours ago. A missing meta table or row counts as not fresh.
     */
    private fun isIndexFresh(db: SQLiteDatabase, server: String): Boolean = runCatching {
        val version = readMeta(db, "version") ?: return@runCatching false
        if (version != CATALOG_INDEX_VERSION) return@runCatching false
        if (readMeta(db, "server") != server) return@runCatching false
        val builtAt = readMeta(db, "builtAt")?.toLongOrNull() ?: return@runCatching false
        System.currentTimeMillis() - builtAt <= 24 * 60 * 60 * 1000L
    }.getOrDefault(false)

    /**
     * Returns the value of the first matching row, or null when the key is absent.
     */
    private fun readMeta(db: SQLiteDatabase, key: String): String? =
        db.rawQuery("SELECT value FROM meta WHERE key=?", arrayOf(key)).use { cursor ->
            if (cursor.moveToFirst()) cursor.getString(0) else null
        }

    private fun searchFts(db: SQLiteDatabase, q: String): String {
        // Matches prefixes of the normalized name and, via the reversed column, its suffixes.
        val expr = "$q* OR ${q.reversed()}*"
        val out = JSONArray()
        // For q = "matrix" the expression is "matrix* OR xirtam*", which also finds a name whose
        // word ends in "matrix". Each kind is queried on its own, and results are appended in the
        // order live, vod, series.
        kinds.forEach { kind ->
            val merged = LinkedHashMap<String, StreamItem>(128)
            fun addRow(cursor: Cursor) {
                val item = entryFromCursor(cursor)
                putBestEntry(merged, item)
            }
            db.rawQuery(
                "SELECT kind,id,name,normalized,icon,category_id,ext,num,epg,archive,rating,year,added FROM entries WHERE kind=? AND rowid IN (SELECT rowid FROM catalog_fts WHERE catalog_fts MATCH ?) LIMIT 1200",
                arrayOf(kind, expr),
            ).use { cursor -> while (cursor.moveToNext()) addRow(cursor) }
            // When full-text matching finds nothing for vod or series, a substring LIKE scan is
            // tried; live channels get no such fallback.
            if (merged.isEmpty() && kind != "live") {
                val pattern = "%$q%"
                db.rawQuery(
                    "SELECT kind,id,name,normalized,icon,category_id,ext,num,epg,archive,rating,year,added FROM entries WHERE kind=? AND normalized LIKE ? LIMIT 1200",
                    arrayOf(kind, pattern),
                ).use { cursor -> while (cursor.moveToNext()) addRow(cursor) }
            }
            // After deduping, names starting with the query come first, then shorter normalized
            // names; at most 120 per kind are kept.
            val rowCmp = compareBy<StreamItem>(
                { if (it.normalized.startsWith(q)) 0 else 1 },
                { it.normalized.length },
            )
            merged.values.sortedWith(rowCmp).take(120).forEach { out.put(it.toJson()) }
        }
        return out.toString()
    }

    private fun entryFromCursor(cursor: Cursor): StreamItem = StreamItem(
        kind = cursor.getString(0),
        id = cursor.getString(1),
        name = cursor.getString(2),
        normalized = cursor.getString(3),
        icon = cursor.getString(4),
        categoryId = cursor.getString(5),
        ext = cursor.getString(6),
        num = cursor.getString(7),
        epg = cursor.getString(8),
        archive = cursor.getInt(9) == 1,
        rating = cursor.getString(10),
        year = cursor.getInt(11),
        added = cursor.getLong(12),
    )

    /**
     * Linear scan used when no index is available. It matches the query as a substring of the
     * stored normalized name or of a freshly normalized name, in the same per-kind order and 120
     * limit as searchFts.
     */
    private fun searchFallback(snapshot: List<StreamItem>, q: String): String {
        val qNorm = q
        val out = JSONArray()
        kinds.forEach { kind ->
            val merged = LinkedHashMap<String, StreamItem>(128)
            // Sorted before merging, so the output keeps the order in which each key first
            // appeared.
            snapshot.filter { it.kind == kind && (qNorm in it.normalized || qNorm in SortKeys.normalize(it.name)) }
                .sortedWith(
                    compareBy<StreamItem>(
                        { if (it.normalized.startsWith(qNorm)) 0 else 1 },
                        { it.normalized.length },
                    ),
                )
                .forEach { item -> putBestEntry(merged, item) }
            merged.values.take(120).forEach { out.put(it.toJson()) }
        }
        return out.toString()
    }

    /**
     * Live channels are keyed by id. Other items are keyed by normalized name without a trailing
     * year, so "Dune (2021)" and "Dune" share a key. A later item replaces an earlier one only
     * with a strictly higher SortKeys.score.
     */
    private fun putBestEntry(merged: LinkedHashMap<String, StreamItem>, item: StreamItem) {
        val key = if (item.kind == "live") item.id
        else SortKeys.normalize(item.name.replace(YEAR_SUFFIX, ""))
        val prev = merged[key]
        if (prev == null || SortKeys.score(item) > SortKeys.score(prev)) {
            merged[key] = item
        }
    }

    /**
     * Same key and score rule as putBestEntry but for every kind, keeping the position of each
     * key's first occurrence.
     */
    private fun dedupeByTitle(items: List<StreamItem>): List<StreamItem> {
        val merged = LinkedHashMap<String, StreamItem>(items.size)
        items.forEach { item ->
            val key = SortKeys.normalize(item.name.replace(YEAR_SUFFIX, ""))
            val prev = merged[key]
            if (prev == null || SortKeys.score(item) > SortKeys.score(prev)) {
                merged[key] = item
            }
        }
        return merged.values.toList()
    }

    companion object {
        private const val INDEX_FILE = "search_index.tsv.gz"
        private const val HOME_FEED_FILE = "home_feed.json"
        private const val FTS_FILE = "search_fts.db"
        private const val CATALOG_INDEX_VERSION = "2"
        private const val CATALOG_CANCELLED = "CATALOG_CANCELLED"
        /**
         * Fewest iconed items a requested year needs before yearOrMax keeps it.
         */
        private const val MIN_YEAR_ITEMS = 8
        /**
         * Sets the order of kinds in search output.
         */
        @JvmField val kinds = listOf("live", "vod", "series")
        @JvmField val COMBINING_MARKS = Regex("\\p{M}+")
        @JvmField val NON_ALPHANUMERIC = Regex("[^a-z0-9]")
        /**
         * Matches a four-digit year in parentheses at the end of a name, with the whitespace
         * around it, such as " (2021)".
         */
        @JvmField val YEAR_SUFFIX = Regex("""\s*\(\d{4}\)\s*$""")
        /**
         * Captures the four digits of a parenthesized year at the end of a name.
         */
        @JvmField val YEAR_IN_PARENS = Regex("\\((\\d{4})\\)\\s*$")
    }
}
