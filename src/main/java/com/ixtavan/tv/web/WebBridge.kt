/*
 * Exposes native features to JavaScript in the WebView. Each @JavascriptInterface method runs on
 * the WebView's bridge thread, not the main thread. Calls that touch views, dialogs, the player or
 * speech are posted to the UI thread. Network-heavy work (login, catalog, search, EPG loads) is
 * launched as coroutines on one shared IO scope, and its results reach the page later through
 * engine.dispatch events. Many getters wrap their reads in runCatching with a fallback, so the
 * page gets a default value instead of an exception. Stream URLs are built from the stored xtream
 * credentials and checked against NetworkPolicy before the player loads them.
 */
package com.ixtavan.tv.web

import android.Manifest
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.graphics.Color
import android.media.AudioManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.os.Looper
import android.util.Log
import android.webkit.JavascriptInterface
import android.widget.Toast
import androidx.core.content.ContextCompat
import app.device.DeviceInfo
import app.epg.CatalogSearch
import app.epg.EpgCache
import app.epg.EpgEntry
import app.epg.NetworkPolicy
import app.epg.SessionStore
import app.epg.XtreamSession
import app.player.IxtavanPlayer
import remote.RemoteServer
import app.sound.StartupSound
import app.speech.SpeechInput
import app.web.tasks.WebEngine
import app.web.tasks.BridgeActionRunnable
import app.web.tasks.CatalogReadyCoroutine
import app.web.tasks.EpgLoadCoroutine
import app.web.tasks.XtreamListCoroutine
import app.web.tasks.XtreamLoginCoroutine
import app.web.tasks.XtreamRequestCoroutine
import app.web.tasks.XtreamSearchCoroutine
import com.ixtavan.tv.MainActivity
import com.ixtavan.tv.work.CatalogRefreshWorker
import java.io.File
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.regex.Pattern
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds the page-facing API. Its collaborators are shared with the Java task classes, which reach
 * the bridge through the public engine, xtream, epg and searchIndex fields and the companion
 * helpers.
 */
class WebBridge(
    private val activity: MainActivity,
    @JvmField
    val engine: WebEngine,
    private val device: DeviceInfo,
    private val player: IxtavanPlayer,
    private val speech: SpeechInput,
    @JvmField
    val xtream: XtreamSession,
    private val remote: RemoteServer
) {
    /**
     * SupervisorJob keeps one failed bridge job from cancelling the others. Dispatchers.IO fits
     * the blocking network and disk work these jobs do.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val secure = SessionStore(activity)
    @JvmField
    val epg = EpgCache(activity.applicationContext, xtream)
    @JvmField
    val searchIndex = CatalogSearch(activity.applicationContext, xtream)
    /**
     * Fire-and-forget: the JavaScript caller gets no handle or result, and outcomes come back only
     * through dispatched events.
     */
    private fun launchJob(block: suspend CoroutineScope.() -> Unit) { scope.launch(block = block) }
    /**
     * Wraps the block in BridgeActionRunnable and posts it to the activity's UI thread. The
     * JavaScript thread returns immediately, without waiting for the block to run.
     */
    private fun ui(block: () -> Unit) { activity.runOnUiThread(BridgeActionRunnable(block, 0)) }
    /**
     * Accepts anything Color.parseColor understands, such as "#RRGGBB" or "#AARRGGBB". For a
     * malformed string, for example "red!", it returns the fallback instead of throwing.
     */
    private fun parseColor(value: String, fallback: Int): Int = runCatching { Color.parseColor(value) }.getOrDefault(fallback)
    /**
     * Hashes the value with a fixed text prefix and renders the 32-byte digest as 64 lowercase hex
     * characters. Only these hashes are stored, so the PIN methods compare hashes rather than raw
     * PINs.
     */
    private fun sha256(value: String): String =
        MessageDigest.getInstance("SHA-256")
            .digest("lumaview|$value".toByteArray())
            .joinToString("") { "%02x".format(it) }

    /**
     * Returns an 11-character video id, or null when none can be found.
     */
    private fun youtubeId(value: String): String? {
        val clean = value.trim()
        // Case 1: the input already is a bare id of exactly 11 characters from [A-Za-z0-9_-].
        if (Pattern.compile("^[A-Za-z0-9_-]{11}$").matcher(clean).matches()) return clean
        val extracted = Regex("(?:v=|youtu\\.be/|embed/|shorts/)([A-Za-z0-9_-]{11})").find(clean)
        return extracted?.groupValues?.getOrNull(1)
    }

    @JavascriptInterface fun allowedBaseUrl(): String {
        val host = NetworkPolicy.host
        val base = if (host.isEmpty()) null else {
            val port = NetworkPolicy.port
            val portSuffix = if (port.isNotEmpty()) ":$port" else ""
            "${NetworkPolicy.scheme}://$host$portSuffix"
        }
        return base ?: ""
    }
    @JavascriptInterface fun allowedHost(): String = NetworkPolicy.host

    @JavascriptInterface fun getAppName() = "Lumaview"
    @JavascriptInterface fun getVersion() = "1.7.1"
    @JavascriptInterface fun getCurrentTime() = System.currentTimeMillis()
    @JavascriptInterface fun getDeviceId() = device.deviceId()
    @JavascriptInterface fun getIP() = device.ipAddress()
    @JavascriptInterface fun getScreenSize(): String { val m = device.displayMetrics(); return "${m.widthPixels}x${m.heightPixels}@${m.density}" }
    @JavascriptInterface fun exitApp() = activity.runOnUiThread { activity.finishAffinity() }
    @JavascriptInterface fun toastLong(message: String) = activity.runOnUiThread { Toast.makeText(activity, message, Toast.LENGTH_LONG).show() }
    @JavascriptInterface fun toastShot(message: String) = activity.runOnUiThread { Toast.makeText(activity, message, Toast.LENGTH_SHORT).show() }
    @JavascriptInterface fun simpleAlert(title: String, message: String, button: String) = activity.runOnUiThread {
        AlertDialog.Builder(activity).setTitle(title).setMessage(message).setPositiveButton(button.ifBlank { "OK" }) { dialog, _ -> dialog.dismiss() }.show()
    }

    /**
     * Plain field write from the bridge thread; the activity reads keysEnabled to decide key
     * handling.
     */
    @JavascriptInterface fun setKeyCapture(enabled: Boolean) { activity.keysEnabled = enabled }
    @JavascriptInterface fun setPlayerFullScreen() = activity.runOnUiThread { activity.configureSystemBars() }
    @JavascriptInterface fun setBackgroundColor(hex: String) {
        // Falls back to the dark default colour when the hex string cannot be parsed.
        val color = parseColor(hex, Color.parseColor("#0F1117"))
        activity.runOnUiThread { activity.rootLayout.setBackgroundColor(color) }
    }
    @JavascriptInterface fun setBackgroundImage(url: String) {
        // JSONObject.quote turns the URL into a double-quoted JS string literal. Quotes or
        // backslashes in the URL therefore stay inside the string when it is spliced into the
        // script below.
        val json = JSONObject.quote(url)
        val script = "document.documentElement.style.backgroundImage='url('+$json+')';document.body.style.backgroundImage='url('+$json+')';"
        // evaluateJavascript must be called on the UI thread, so it is posted there.
        engine.activity.runOnUiThread { engine.webView.evaluateJavascript(script, null) }
    }

    @JavascriptInterface fun set404Html(html: String) = Unit
    @JavascriptInterface fun setNetworkErrorHTMLPage(html: String) = Unit
    @JavascriptInterface fun setReturnMode(enabled: Boolean) = Unit

    /**
     * Returns "" when no credentials are stored. Otherwise the JSON carries only the server and
     * username; the password is never included.
     */
    @JavascriptInterface fun xtreamSession(): String {
        val session = xtream.creds ?: return ""
        return JSONObject().apply { put("server", session.server); put("username", session.username); put("stored", true) }.toString()
    }
    /**
     * Runs the login task on the IO scope. The requestId is handed to the task so the page can
     * match the asynchronous reply to this call.
     */
    @JavascriptInterface fun xtreamLogin(server: String, username: String, password: String, requestId: String) = launchJob {
        XtreamLoginCoroutine(this@WebBridge, server, username, password, requestId, null).invokeSuspend(Unit)
    }
    /**
     * Clears the session, then the EPG cache, then the search index, so no guide or catalog data
     * from the old account stays in memory.
     */
    @JavascriptInterface fun xtreamLogout() { xtream.logout(); epg.clear(); searchIndex.invalidate() }
    /**
     * Only sets the index's cancelled flag; any catalog job already running keeps going unless it
     * reads that flag.
     */
    @JavascriptInterface fun xtreamCancelCatalog() { searchIndex.cancelled = true }
    /**
     * With unmeteredOnly set, the catalog is warmed only on a connection that has internet access
     * and is not metered. When there is no active network, caps is null and the connection counts
     * as metered.
     */
    @JavascriptInterface fun xtreamWarmCatalog(unmeteredOnly: Boolean, year: Int) {
        if (unmeteredOnly) {
            val manager = device.context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val network = manager.activeNetwork
            val caps = if (network == null) null else manager.getNetworkCapabilities(network)
            val unmetered = caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
            if (!unmetered) {
                // Answers the page synchronously through the same onCatalogReady event a finished
                // warm-up would use, with ready=false and reason "metered".
                engine.dispatch("onCatalogReady", JSONObject().apply {
                    put("ready", false)
                    put("reason", "metered")
                }.toString())
                return
            }
        }
        launchJob { CatalogReadyCoroutine(this@WebBridge, year, null).invokeSuspend(Unit) }
    }
    /**
     * Forces a rebuild: the index is dropped first, and the warm-up then runs without the
     * metered-network check.
     */
    @JavascriptInterface fun xtreamRefreshCatalog(year: Int) { searchIndex.invalidate(); xtreamWarmCatalog(false, year) }
    /**
     * Any failure while building the feed becomes {"ready":false}, so the page treats it as a
     * catalog that is not loaded yet.
     */
    @JavascriptInterface fun homeFeed(year: Int): String = runCatching { searchIndex.homeFeedJson(year) }.getOrDefault("{\"ready\":false}")
    @JavascriptInterface fun xtreamRequest(action: String, paramsJson: String, requestId: String) = launchJob {
        XtreamRequestCoroutine(paramsJson, this@WebBridge, action, requestId, null).invokeSuspend(Unit)
    }

    @JavascriptInterface
    fun homeRow(rowId: String, year: Int, requestId: String) = launchJob {
        XtreamListCoroutine(this@WebBridge, rowId, year, requestId, null).invokeSuspend(Unit)
    }
    @JavascriptInterface
    fun xtreamWarmSearch() = launchJob { searchIndex.warmSearch() }
    @JavascriptInterface fun xtreamSearch(query: String, requestId: String) = launchJob {
        XtreamSearchCoroutine(this@WebBridge, query, requestId, null).invokeSuspend(Unit)
    }
    /**
     * Hands the enabled flag and application context to CatalogRefreshWorker.schedule.
     */
    @JavascriptInterface fun scheduleCatalogRefresh(enabled: Boolean) =
        CatalogRefreshWorker.schedule(activity.applicationContext, enabled)

    @JavascriptInterface
    fun epgStatus() = epg.getStatus()
    /**
     * Expects a JSON array of objects with id, name and epg fields. Returns one JSON object keyed
     * by channel id, holding "now" and/or "next" programmes. Malformed input gives "{}", and
     * entries with a blank id are skipped.
     */
    @JavascriptInterface
    fun epgNow(channelsJson: String): String {
        epg.ensureLoaded()
        val result = JSONObject()
        val channels = runCatching { JSONArray(channelsJson) }.getOrNull() ?: return result.toString()
        // EPG start and stop times are compared in epoch seconds, so milliseconds are divided by
        // 1000.
        val now = System.currentTimeMillis() / 1000
        for (i in 0 until channels.length()) {
            val channel = channels.optJSONObject(i) ?: continue
            val id = channel.optString("id")
            if (id.isBlank()) continue
            val programs = epg.findPrograms(id, channel.optString("name"), channel.optString("epg"))
                .sortedBy { it.start }
            // The last program that has started and not ended, then the first one that has not started yet
            var current: EpgEntry? = null
            var next: EpgEntry? = null
            // Example with now=1000 and sorted programmes A[900,950], B[960,1100], C[1100,1200]. A
            // has ended, so it is skipped. B started before now and ends after it, so current=B. C
            // starts after now, so next=C and the loop stops.
            for (program in programs) {
                if (program.start > now) {
                    next = program
                    break
                }
                if (program.stop > now) current = program
            }
            // Channels with neither a current nor an upcoming programme are left out of the result
            // rather than given empty objects.
            if (current == null && next == null) continue
            val value = JSONObject()
            if (current != null) value.put("now", EpgCache.programToJson(current))
            if (next != null) value.put("next", EpgCache.programToJson(next))
            result.put(id, value)
        }
        return result.toString()
    }

    @JavascriptInterface
    fun epgGuide(channelsJson: String, hoursBefore: Int, hoursAfter: Int): String {
        epg.ensureLoaded()
        val channel = runCatching { JSONArray(channelsJson).optJSONObject(0) }.getOrNull()
            ?: return "[]"
        val programs = epg.findPrograms(channel.optString("id"), channel.optString("name"), channel.optString("epg"))
        val now = System.currentTimeMillis() / 1000
        val from = now - hoursBefore.coerceIn(0, 48) * 3600L
        val to = hoursAfter.coerceIn(1, 72) * 3600L + now
        return JSONArray().apply {
            // The test keeps every programme that overlaps the window, including ones that started
            // before from or run past to.
            programs.sortedBy { it.start }.filter { it.stop > from && it.start < to }.forEach { put(EpgCache.programToJson(it)) }
        }.toString()
    }

    @JavascriptInterface
    fun epgFetchChannel(id: String, name: String) {
        // Loads EPG data for one channel in the background; results reach the page through events
        // sent by the task.
        launchJob { EpgLoadCoroutine(this@WebBridge, id, name, null).invokeSuspend(Unit) }
    }

    /**
     * Reports status through the onEpgReady event, either at once or after a download on a
     * separate thread.
     */
    @JavascriptInterface
    fun epgRefresh(force: Boolean) {
        val onReady: (String) -> Unit = { status -> engine.dispatch("onEpgReady", status) }
        epg.ensureLoaded()
        // The cache counts as fresh for six hours after the last update (21,600,000 ms). An
        // updatedAt of 0 means it was never loaded, so it is never fresh.
        val cacheFresh = epg.updatedAt > 0L && System.currentTimeMillis() - epg.updatedAt < 6 * 60 * 60 * 1000L
        // && binds tighter than ||. An unforced call with a fresh cache returns without touching
        // busy. In every other case compareAndSet claims the busy flag, and if another download
        // already holds it, the current status is reported instead of starting a second download.
        if (!force && cacheFresh || !epg.busy.compareAndSet(false, true)) {
            onReady(epg.getStatus())
            return
        }
        // The cache generation is read before the thread starts and passed to download.
        val limit = epg.generation
        // A daemon thread, so an unfinished download does not keep the process alive.
        Thread {
            epg.download(limit, onReady)
        }.apply { isDaemon = true }.start()
    }

    /**
     * Divides pixels by density, giving the height in density-independent pixels as a float.
     */
    @JavascriptInterface fun getHeight() = device.displayMetrics().heightPixels / device.displayMetrics().density
    @JavascriptInterface fun getWidth() = device.displayMetrics().widthPixels / device.displayMetrics().density

    @JavascriptInterface
    fun initPlayer(url: String, startPosition: Long, headers: String) {
        // The policy check comes first, so a blocked URL never reaches the player. The page gets
        // onPlayerError with code 0 and the URL.
        if (!NetworkPolicy.isAllowed(url)) {
            engine.dispatch("onPlayerError", 0, "Destino bloqueado pela política de rede.", url)
            return
        }
        // Headers arrive as a flat JSON object and are copied in key order. A blank string or
        // invalid JSON gives no extra headers, and the stream still loads.
        val requestHeaders: Map<String, String> = if (headers.isBlank()) emptyMap() else runCatching {
            val json = JSONObject(headers)
            val map = LinkedHashMap<String, String>()
            val keys = json.keys()
            while (keys.hasNext()) { val k = keys.next(); map[k] = json.optString(k) }
            map.toMap()
        }.getOrDefault(emptyMap())
        ui { player.load(url, startPosition, requestHeaders, null) }
    }

    @JavascriptInterface fun play() = ui { player.play() }
    @JavascriptInterface fun pause() = ui { player.pause() }
    @JavascriptInterface fun destroyPlayer() = ui { player.close() }
    @JavascriptInterface fun reload() = activity.runOnUiThread { engine.loadUrl(engine.startUrl) }
    @JavascriptInterface fun isPlaying(): Boolean = runCatching { player.playing }.getOrDefault(false)
    /**
     * Returns 0 when the player cannot be queried.
     */
    @JavascriptInterface fun getSate(): Int = runCatching { player.query(0) { getState() } }.getOrDefault(0)
    /**
     * A duration set through enableCustomDuration takes priority over the backend's reported
     * duration.
     */
    @JavascriptInterface fun getVideoDuration(): Long = runCatching { player.durationOverride ?: player.query(0L) { getDuration() } }.getOrDefault(0L)
    /**
     * Negative positions are ignored. The seek runs on the UI thread through ui().
     */
    @JavascriptInterface fun seekTo(position: Long) = ui {
        if (position >= 0L) {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                runCatching {
                    val backend = player.backend
                    if (backend != null) {
                        // Backend errors while reading the duration count as 0. A duration of 1500
                        // ms or less skips the clamp and seeks to the raw position.
                        val duration = player.durationOverride ?: runCatching { backend.getDuration() }.getOrDefault(0L)
                        // Near-end positions are pulled back by the player's end margin
                        backend.seekTo(if (duration > 1500L) position.coerceIn(0L, duration - IxtavanPlayer.computeSeekStep(player, duration)) else position)
                    }
                }.onFailure { Log.w("LumaviewPlayer", "chamada do player falhou", it) }
            } else {
                player.activity.runOnUiThread { player.seekTo(position) }
            }
        }
    }
    /**
     * Seeks to a fraction of the duration. Values outside 0..1 are clamped, so 1.4 becomes 1.0.
     */
    @JavascriptInterface fun seekToVlc(percent: Float) = ui {
        val fraction = percent.coerceIn(0f, 1f)
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runCatching {
                val backend = player.backend
                if (backend != null) {
                    // Example: duration 600000 ms and fraction 0.99 give target 594000. If that is
                    // past duration minus the seek step, the limit is used instead. A zero
                    // duration, unknown or failed, skips the seek.
                    val duration = player.durationOverride ?: runCatching { backend.getDuration() }.getOrDefault(0L)
                    if (duration > 0L) {
                        val target = (duration * fraction).toLong()
                        val limit = duration - IxtavanPlayer.computeSeekStep(player, duration)
                        backend.seekTo((if (target > limit) limit else target).coerceAtLeast(0L))
                    }
                }
            }.onFailure { Log.w("LumaviewPlayer", "chamada do player falhou", it) }
        } else {
            player.activity.runOnUiThread { player.seekToFraction(fraction) }
        }
    }
    @JavascriptInterface fun setSpeed(speed: Long) {
        // Values above 10 are read as percentages and smaller ones as multipliers. 150 gives 1.5x,
        // 2 gives 2.0x and 10 gives 10.0x.
        val rate = if (speed > 10L) speed / 100f else speed.toFloat()
        ui {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                runCatching { player.backend?.setPlaybackSpeed(rate) }
                    .onFailure { Log.w("LumaviewPlayer", "chamada do player falhou", it) }
            } else {
                player.activity.runOnUiThread { player.setSpeed(rate) }
            }
        }
    }
    @JavascriptInterface fun setVolumeOfThePlayer(volume: Float) = ui {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runCatching { player.backend?.setVolume(volume) }
                .onFailure { Log.w("LumaviewPlayer", "chamada do player falhou", it) }
        } else {
            player.activity.runOnUiThread { player.setVolume(volume) }
        }
    }
    @JavascriptInterface fun getVolumeOfThePlayer(): Float = runCatching { player.query(1f) { getVolume() } }.getOrDefault(1f)
    @JavascriptInterface fun setAspectRatio(mode: String) = ui {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runCatching { player.backend?.setResizeMode(mode) }
                .onFailure { Log.w("LumaviewPlayer", "chamada do player falhou", it) }
        } else {
            player.activity.runOnUiThread { player.setAspectRatio(mode) }
        }
    }
    /**
     * Returns the player's cached track JSON, or "[]" when there is none.
     */
    @JavascriptInterface fun getTracks(): String = runCatching { player.tracksJson ?: "[]" }.getOrDefault("[]")
    /**
     * Returns false when the player cannot be queried.
     */
    @JavascriptInterface fun selectTrack(type: String, trackIndex: Int, track: Int): Boolean = runCatching { player.query(false) { selectTrack(type, trackIndex, track) } }.getOrDefault(false)
    @JavascriptInterface fun getSelectedTrack(type: String): String = runCatching { player.query("") { getSelectedTrackLanguage(type) } }.getOrDefault("")
    @JavascriptInterface fun getVideoResolution(): String = runCatching { player.query("") { getVideoSize() } }.getOrDefault("")
    /**
     * Passes a callback to applyPip that reapplies the system-bar configuration.
     */
    @JavascriptInterface fun setPipPlayer(enabled: Boolean) {
        val manager = activity.playerManager
        val onExit = { activity.configureSystemBars() }
        manager.activity.runOnUiThread { manager.applyPip(enabled, onExit) }
    }
    @JavascriptInterface fun setPlayerPositions(top: Int, left: Int, width: Int, height: Int, backTop: Int, backLeft: Int) {
        player.activity.runOnUiThread { player.applyBounds(width, height, top, left) }
    }
    /**
     * Stored in the "ixtavan_startup" preferences. getStartupSound reads the same key, which
     * defaults to enabled when never set.
     */
    @JavascriptInterface fun setStartupSound(enabled: Boolean) =
        activity.getSharedPreferences("ixtavan_startup", Context.MODE_PRIVATE).edit()
            .putBoolean("enabled", enabled).apply()

    @JavascriptInterface
    fun getStartupSound(): Boolean =
        activity.getSharedPreferences("ixtavan_startup", Context.MODE_PRIVATE)
            .getBoolean("enabled", true)
    /**
     * Returns true only when a preview actually started. It skips (returns false) when the audio
     * service is missing, the music stream is muted, or other audio is playing.
     */
    @JavascriptInterface fun previewStartupSound(): Boolean {
        val audio = activity.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
        if (audio != null) {
            if (audio.getStreamVolume(AudioManager.STREAM_MUSIC) <= 0) {
                Log.i("LumaviewSound", "startup sound skipped: muted")
            } else if (audio.isMusicActive) {
                Log.i("LumaviewSound", "startup sound skipped: other audio active")
            } else {
                // Any player still held from an earlier sound is cleared, stopped and released
                // first, so two startup sounds never overlap. Errors from stop or release are
                // ignored.
                StartupSound.player?.let {
                    StartupSound.player = null
                    runCatching { it.stop() }
                    runCatching { it.release() }
                }
                return StartupSound.play(activity, "preview")
            }
        }
        return false
    }
    /**
     * The foreground falls back to white and the background to transparent. The alpha argument,
     * clamped to 0..1, replaces the background's own alpha. For example, 0.5 gives 127 (0.5 × 255
     * = 127.5, truncated).
     */
    @JavascriptInterface fun setSubtitleStyle(color: String, background: String, sizePx: Int, alpha: Double) {
        val fg = parseColor(color, Color.WHITE)
        val bg = parseColor(background, Color.TRANSPARENT)
        val safeAlpha = alpha.coerceIn(0.0, 1.0)
        val bgAlpha = Color.argb(
            (safeAlpha * 255).toInt(), Color.red(bg),
            Color.green(bg), Color.blue(bg))
        activity.runOnUiThread {
            val size = sizePx.toFloat()
            if (Looper.myLooper() == Looper.getMainLooper()) {
                runCatching { player.backend?.setSubtitleStyle(size, fg, bgAlpha) }
                    .onFailure { Log.w("LumaviewPlayer", "chamada do player falhou", it) }
            } else {
                player.activity.runOnUiThread { player.setSubtitleStyle(size, fg, bgAlpha) }
            }
        }
    }
    /**
     * Selects text-track index -1, which is how this bridge asks the player to turn subtitles off.
     * It returns false when the call fails.
     */
    @JavascriptInterface fun disableTextTrack(): Boolean = runCatching { player.query(false) { selectTrack("text", -1, 0) } }.getOrDefault(false)

    @JavascriptInterface
    fun playXtream(kind: String, id: String, extension: String, startPositionMs: Long) {
        val session = xtream.creds
        // The stream id must be all digits. Anything else leaves the URL null, and the call fails
        // with a player error.
        val safeId = Regex("\\d+").matches(id)
        // The extension is lowercased and stripped of non-alphanumerics. ".MP4" becomes "mp4", and
        // an empty result defaults to "m3u8".
        val safeExtension = extension.lowercase().replace(Regex("[^a-z0-9]"), "").ifBlank { "m3u8" }
        // The stream kind picks the path segment. "vod" and "movie" share one path, as do "series"
        // and "episode". An unknown kind gives null.
        val url = if (session == null || !safeId) null else when (kind.lowercase()) {
            "live" -> "${session.server}/live/${session.username}/${session.password}/$id.$safeExtension"
            "vod", "movie" -> "${session.server}/movie/${session.username}/${session.password}/$id.$safeExtension"
            "series", "episode" -> "${session.server}/series/${session.username}/${session.password}/$id.$safeExtension"
            else -> null
        }
        // The error message deliberately carries no URL, since the URL would contain credentials.
        if (url == null || !NetworkPolicy.isAllowed(url)) {
            engine.dispatch("onPlayerError", 0, "Stream bloqueado ou inválido.", "")
            return
        }
        activity.runOnUiThread { player.load(url, startPositionMs, emptyMap(), null) }
    }

    @JavascriptInterface
    fun playCatchup(id: String, startEpochSeconds: Long, durationMinutes: Int) {
        val session = xtream.creds
        val safeChannelId = Regex("\\d+").matches(id)
        // Formats the start in the device's default time zone, with US locale for ASCII digits.
        // Start epoch seconds are multiplied by 1000 for Date.
        val stamp = SimpleDateFormat("yyyy-MM-dd:HH-mm", Locale.US).format(Date(startEpochSeconds * 1000))
        // Duration is clamped to 1..1440 minutes, so 0 becomes 1 and 2000 becomes 1440.
        val duration = durationMinutes.coerceIn(1, 24 * 60)
        val url = if (session == null || !safeChannelId) null else
            "${session.server}/timeshift/${session.username}/${session.password}/$duration/$stamp/$id.ts"
        if (url == null || !NetworkPolicy.isAllowed(url)) {
            engine.dispatch("onPlayerError", 0, "Arquivo do canal indisponível.", "")
            return
        }
        activity.runOnUiThread { player.load(url, 0L, emptyMap(), null) }
    }

    @JavascriptInterface fun lastCrash() = core.CrashCatcher.lastCrash(activity)
    @JavascriptInterface fun clearCrashLog() {
        // Deletes the stored crash text; a missing file or a failed delete is ignored.
        runCatching { File(activity.filesDir, "last_crash.txt").delete() }
    }

    @JavascriptInterface
    fun showCrashDetails() = activity.runOnUiThread {
        val text = core.CrashCatcher.lastCrash(activity)
        AlertDialog.Builder(activity)
            .setTitle("Último fechamento")
            .setMessage(text.ifBlank { "Nenhum fechamento inesperado registrado." })
            .setPositiveButton("Fechar", null).show()
    }
    @JavascriptInterface fun isStartUpModeEnabled() = engine.startUpMode
    @JavascriptInterface fun enableStartUpMode() { engine.startUpMode = true }
    @JavascriptInterface fun disableStartUpMode() { engine.startUpMode = false }
    /**
     * Only positive values set an override. Zero or a negative value clears it, the same as
     * disableCustomDuration.
     */
    @JavascriptInterface fun enableCustomDuration(duration: Long) { runCatching { player.durationOverride = duration.takeIf { it > 0L } } }
    @JavascriptInterface fun disableCustomDuration() { runCatching { player.durationOverride = null } }
    @JavascriptInterface fun setPlayer(mode: String) = ui {
        // Any mode other than "vlc" (case-insensitive) selects "exo".
        val backendMode = if (!mode.equals("vlc", ignoreCase = true)) "exo" else "vlc"
        // same is true when the live backend already reports the requested engine. With no backend
        // loaded, it is false.
        val same = backendMode == player.backend?.getEngineName()
        // The preferred backend is recorded even when nothing is loaded, so it applies to the next
        // load.
        player.backendName = backendMode
        if (!same) {
            val url = player.currentUrl
            if (url != null) {
                // Resumes at the current position when it is above 0, otherwise at the load's
                // original startPosition. The request headers are kept.
                val position = player.query(0L) { getPosition() }.takeIf { it > 0L }
                player.load(url, position ?: player.startPosition, player.headers, backendMode)
            }
        }
    }
    @JavascriptInterface fun setRepeatMode(mode: String) = ui {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runCatching { player.backend?.setRepeatMode(mode) }
                .onFailure { Log.w("LumaviewPlayer", "chamada do player falhou", it) }
        } else {
            player.activity.runOnUiThread { player.setRepeatMode(mode) }
        }
    }
    /**
     * Trimmed so a blank manufacturer or model does not leave stray spaces.
     */
    @JavascriptInterface fun getModel() = "${Build.MANUFACTURER} ${Build.MODEL}".trim()
    /**
     * Sums the sizes of the cache directory's direct children; a missing directory counts as 0.
     */
    @JavascriptInterface fun imageCacheSize(): Long = runCatching { engine.imageCache.directory.listFiles()?.sumOf { it.length() } ?: 0L }.getOrDefault(0L)
    @JavascriptInterface fun clearImageCache(): Boolean {
        // Deletes only the direct children and reports true whatever the outcome.
        runCatching { engine.imageCache.directory.listFiles()?.forEach { it.delete() } }
        return true
    }

    @JavascriptInterface
    fun hasParentalPin(): Boolean = secure.get(KEY_PARENTAL_PIN) != null

    @JavascriptInterface
    fun setParentalPin(pin: String): Boolean {
        // Accepts only 4 to 8 ASCII digits, for example "1234". Anything else returns false
        // without changing the stored PIN.
        if (!Regex("\\d{4,8}").matches(pin)) return false
        secure.putString(KEY_PARENTAL_PIN, sha256(pin))
        return true
    }

    @JavascriptInterface
    fun checkParentalPin(pin: String): Boolean {
        // With no PIN stored, every check fails.
        val saved = secure.get(KEY_PARENTAL_PIN) ?: return false
        return saved == sha256(pin)
    }

    @JavascriptInterface
    fun clearParentalPin(pin: String): Boolean {
        // The current PIN must be given before the hash is removed.
        if (!checkParentalPin(pin)) return false
        secure.prefs.edit().remove(KEY_PARENTAL_PIN).apply()
        return true
    }

    @JavascriptInterface fun openTrailer(value: String): Boolean {
        // Returns false without touching the UI when no video id can be found in the value.
        val id = youtubeId(value) ?: return false
        activity.runOnUiThread { activity.playTrailer(id) }
        return true
    }
    @JavascriptInterface fun startVoice() {
        // Both callbacks are built first so the same actions serve the granted path and the
        // permission-request path.
        val result = { speech.activity.runOnUiThread { speech.startListening() } }
        val error = { speech.onResult(null, "permissão de microfone negada") }
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO) ==
            PackageManager.PERMISSION_GRANTED) {
            result()
        } else {
            // The callbacks are stored on the activity before the request is launched through
            // resultLauncher.
            activity.primaryController = result
            activity.secondaryController = error
            activity.resultLauncher.launch(Manifest.permission.RECORD_AUDIO)
        }
    }

    @JavascriptInterface
    fun setLanguageForRecognition(language: String, country: String): Boolean {
        // ("pt", "BR") becomes "pt-BR". Blank language and country leave the current tag
        // unchanged; the method returns true in every case.
        val locale = if (country.isBlank()) language else "$language-$country"
        if (locale.isNotBlank()) speech.languageTag = locale
        return true
    }

    @JavascriptInterface fun stopVoice() = speech.activity.runOnUiThread { speech.stopListening() }
    @JavascriptInterface fun remoteStatus(): String {
        return JSONObject().apply {
            put("running", remote.running.get()); put("port", remote.port); put("ip", remote.device.ipAddress())
            put("name", remote.displayName()); put("paired", remote.pairedDevices().size)
            // The URL is filled in only while the server is running, otherwise it is "".
            put("url", if (remote.running.get()) "http://${remote.device.ipAddress()}:${remote.port}" else "")
        }.toString()
    }
    @JavascriptInterface fun remoteName() = remote.displayName()
    /**
     * The name is trimmed and cut to 28 characters before saving. A blank name is ignored.
     */
    @JavascriptInterface fun remoteSetName(name: String) { val s = name.trim().take(28); if (s.isNotEmpty()) remote.prefs.edit().putString("tv_name", s).apply() }
    /**
     * Payloads over 32,768 characters are dropped without any signal to the page.
     */
    @JavascriptInterface fun remotePublish(json: String) { if (json.length <= 32_768) remote.publishedState = json }
    /**
     * Every call issues a new pairing code, replacing any earlier one.
     */
    @JavascriptInterface fun remoteInfo(): String {
        val ip = remote.device.ipAddress()
        // The 32-character alphabet leaves out I, O, 0 and 1, so codes are easy to read aloud.
        // Each of the 6 characters comes from nextInt(32).
        val alphabet = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
        val code = buildString { repeat(6) { append(alphabet[remote.random.nextInt(32)]) } }
        // Code and expiry are written under the server's lock so they change together; the code is
        // valid for 120,000 ms (two minutes).
        synchronized(remote) { remote.pairCode = code; remote.pairExpiresAt = System.currentTimeMillis() + 120_000L }
        val base = if (ip == "0.0.0.0") "http://127.0.0.1:${remote.port}" else "http://$ip:${remote.port}"
        // The code travels in the URL fragment. If QR generation fails, "qr" is "".
        val pairUrl = "$base/#$code"
        val qr = runCatching { RemoteServer.qrCode(pairUrl) }.getOrDefault("")
        return JSONObject().apply {
            put("running", remote.running.get()); put("name", remote.displayName())
            put("deviceId", remote.device.deviceId()); put("ip", ip); put("port", remote.port)
            put("url", base); put("pairUrl", pairUrl)
            put("code", code); put("expiresAt", remote.pairExpiresAt); put("qr", qr)
            put("paired", remote.pairedDevices().size)
        }.toString()
    }
    @JavascriptInterface fun remotePairedCount() = remote.pairedDevices().size
    /**
     * Saving an empty list removes every paired device at once.
     */
    @JavascriptInterface fun remoteRevokeAll() { remote.savePaired(ArrayList()) }

    private companion object {
        @Deprecated("Parental PIN storage key")
        const val KEY_PARENTAL_PIN = "parental_pin_hash"

        // Entry points for the Java tasks in app.web.tasks; each one runs the bridge's own job.
        @JvmStatic fun runOnUiSafely(block: () -> Any?) { runCatching(block).onFailure { Log.w("LumaviewBridge", "player call failed", it) } }
        /**
         * Sends the onEpgReady event with the status string given by the task.
         */
        @JvmStatic fun notifyEpgReady(b: WebBridge, status: String): Any = b.engine.dispatch("onEpgReady", status)
        /**
         * Loads with no extra headers. Callers are expected to be on the UI thread already, since
         * these helpers do not post.
         */
        @JvmStatic fun playXtreamStream(b: WebBridge, url: String, position: Long) = b.player.load(url, position, emptyMap(), null)
        @JvmStatic fun playCatchupStream(b: WebBridge, url: String) = b.player.load(url, 0L, emptyMap(), null)
        @JvmStatic fun pausePlayerOnUi(b: WebBridge) = b.player.pause()
        @JvmStatic fun applySpeed(b: WebBridge, value: Float): Any = b.player.setSpeed(value)
        @JvmStatic fun exitAppNow(b: WebBridge) = b.activity.finishAffinity()
        @JvmStatic fun applyFullScreen(b: WebBridge) = b.activity.configureSystemBars()
        @JvmStatic fun startVoiceRecognition(b: WebBridge): Any = b.speech.activity.runOnUiThread { b.speech.startListening() }
        @JvmStatic fun reportMicDenied(b: WebBridge): Any { b.speech.onResult(null, "permissão de microfone negada"); return Unit }
        @JvmStatic fun dismissAlert(dialog: DialogInterface, which: Int) = dialog.dismiss()
        /**
         * Reuses the public bridge methods so the tasks get the same thread posting and fallbacks
         * as calls from the page.
         */
        @JvmStatic fun showCrashDialog(b: WebBridge) = b.showCrashDetails()
        @JvmStatic fun showLongToast(b: WebBridge, message: String) = b.toastLong(message)
        @JvmStatic fun showShortToast(b: WebBridge, message: String) = b.toastShot(message)
        @JvmStatic fun showSimpleAlert(b: WebBridge, title: String, message: String, button: String) = b.simpleAlert(title, message, button)
        @JvmStatic fun applyRepeatMode(b: WebBridge, mode: String): Any = b.setRepeatMode(mode)
        @JvmStatic fun applyPlayerMode(b: WebBridge, mode: String): Any = b.setPlayer(mode)
        @JvmStatic fun applyAspectRatio(b: WebBridge, mode: String): Any = b.setAspectRatio(mode)
        @JvmStatic fun applySeekVlc(b: WebBridge, percent: Float): Any = b.seekToVlc(percent)
        @JvmStatic fun applyVolume(b: WebBridge, volume: Float): Any = b.setVolumeOfThePlayer(volume)
        @JvmStatic fun destroyPlayerNow(b: WebBridge): Any = b.destroyPlayer()
        @JvmStatic fun playPlayer(b: WebBridge): Any = b.play()
        @JvmStatic fun pausePlayer(b: WebBridge): Any = b.pause()
    }
}
