/*
 * Hosts a video player over a WebView inside a root FrameLayout, choosing one of two engines for
 * each load and forwarding their state, progress, error and track callbacks to optional function
 * listeners. Each load or close increments a generation counter, and the listener built for an
 * older generation drops its callbacks, so a replaced engine cannot reach the listeners. Commands
 * hop to the main thread with runOnUiThread, while reads go through callOnMainThread, which can
 * block the caller for up to two seconds. The video views can be lifted above the WebView into a
 * page box or a picture-in-picture corner, and restoreViewLayout puts them back full screen
 * beneath it.
 */
package app.player

import android.app.Activity
import android.os.Looper
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.media3.ui.PlayerView
import org.videolan.libvlc.util.VLCVideoLayout
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.jvm.internal.Ref

class IxtavanPlayer(
    @JvmField
    val activity: Activity,
    val root: FrameLayout,
    val exoView: PlayerView?,
    val vlcView: VLCVideoLayout?,
    val overlay: FrameLayout?,
    val webView: View
) : PlayerListener {

    @JvmField
    var stateListener: ((state: Int, playing: Boolean) -> Unit)? = null
    @JvmField
    var progressListener: ((position: Long, duration: Long) -> Unit)? = null
    @JvmField
    var errorListener: ((code: Int, category: String?, message: String?) -> Unit)? = null
    @JvmField
    var jsonListener: ((json: String?) -> Unit)? = null

    @Volatile
    @JvmField
    var backend: PlayerEngine? = null
    @JvmField
    var currentUrl: String? = null
    var headers: Map<String, String> = emptyMap()
    var backendName: String = "exo"

    // Posição inicial pedida ao abrir mídia (em ms).
    var startPosition: Long = 0
    @JvmField
    @Volatile var durationOverride: Long? = null
    /**
     * Incremented by load and close; callbacks tagged with an older value are dropped.
     */
    @JvmField
    var generation = 0
    @JvmField
    var embedded = false
    /**
     * Reset to an empty JSON array on load and close, then replaced by each current-engine track
     * callback.
     */
    @JvmField
    @Volatile var tracksJson: String? = "[]"
    @JvmField
    @Volatile var playing = false

    override fun onStateChanged(state: Int, playing: Boolean) {
        this.playing = playing
        stateListener?.invoke(state, playing)
    }

    override fun onProgress(position: Long, duration: Long) {
        // A non-null durationOverride replaces the engine's duration in every progress report.
        progressListener?.invoke(position, durationOverride ?: duration)
    }

    override fun onError(code: Int, category: String?, message: String?) {
        errorListener?.invoke(code, category, message)
    }

    override fun onTracksJson(json: String?) {
        tracksJson = json
        jsonListener?.invoke(json)
    }

    fun load(url: String, startPosition: Long, headers: Map<String, String>, backendName: String?) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            activity.runOnUiThread { load(url, startPosition, headers, backendName) }
            return
        }
        runCatching {
            // Must change before the old engine is released, so late callbacks from it fail the
            // generation check.
            generation++
            tracksJson = "[]"
            playing = false
            val g = generation
            // Any name containing "vlc" picks VLC and anything else picks Exo, e.g. "libvlc" gives
            // "vlc" and "media3" gives "exo"; null keeps the previous choice.
            this.backendName = (backendName ?: this.backendName).let { requested ->
                if (requested.contains("vlc")) "vlc" else "exo"
            }
            currentUrl = url
            this.headers = headers
            // Negative positions become 0, e.g. -500 starts at 0.
            this.startPosition = startPosition.coerceAtLeast(0)
            // The previous engine is released before the new one is built, so two engines never
            // hold the views at once.
            releaseBackend()
            val engine = if (this.backendName == "vlc") VlcPlayer(activity, vlcView) else ExoPlayerEngine(activity, exoView)
            backend = engine
            val name = this.backendName
            // Already on the main thread here, so runOnUiThread runs this immediately.
            activity.runOnUiThread { showBackendView(name) }
            // The listener is attached before engine.load so callbacks fired during loading are
            // not lost.
            engine.setListener(object : PlayerListener {
                override fun onStateChanged(state: Int, playing: Boolean) {
                    if (generation == g) {
                        this@IxtavanPlayer.playing = playing
                        stateListener?.invoke(state, playing)
                    }
                }

                override fun onProgress(position: Long, duration: Long) {
                    if (generation == g) progressListener?.invoke(position, durationOverride ?: duration)
                }

                override fun onError(code: Int, category: String?, message: String?) {
                    if (generation == g) errorListener?.invoke(code, category, message)
                }

                override fun onTracksJson(json: String?) {
                    if (generation == g) {
                        tracksJson = json
                        jsonListener?.invoke(json)
                    }
                }
            })
            engine.load(url, this.startPosition, headers)
        }.onFailure {
            Log.w("IxtavanPlayer", "falha ao abrir o player", it)
            // Any failure while opening is reported as code 5 with category "Player".
            errorListener?.invoke(5, "Player", it.message ?: "falha ao abrir")
        }
    }

    fun play() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            activity.runOnUiThread { play() }
            return
        }
        runCatching {
            backend?.play()
        }.onFailure { Log.w("IxtavanPlayer", "chamada do player falhou", it) }
    }

    fun pause() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            activity.runOnUiThread { pause() }
            return
        }
        runCatching {
            backend?.pause()
        }.onFailure { Log.w("IxtavanPlayer", "chamada do player falhou", it) }
    }

    fun releaseBackend() {
        runCatching { backend?.release() }.onFailure { Log.w("IxtavanPlayer", "falha ao liberar o player", it) }
        // Cleared even when release throws, so a failed engine is not reused.
        backend = null
    }

    fun close() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            activity.runOnUiThread { close() }
            return
        }
        runCatching {
            generation++
            playing = false
            tracksJson = "[]"
            // Restoring first lets the views leave their page box before the engine goes away;
            // hideBackendViews then runs last and hides both surfaces.
            if (embedded) restoreViewLayout()
            releaseBackend()
            currentUrl = null
            activity.runOnUiThread { hideBackendViews() }
        }.onFailure { Log.w("IxtavanPlayer", "chamada do player falhou", it) }
    }

    fun restoreViewLayout() {
        embedded = false
        // Also clears the tap handlers installed by applyPip.
        listOfNotNull(exoView, overlay).forEach { view ->
            view.setOnClickListener(null)
            view.isClickable = false
            view.setOnLongClickListener(null)
            if (view.parent === root) {
                root.removeView(view)
                // Adding at the WebView's index puts the view just before it in drawing order,
                // i.e. beneath it; without the WebView as a child it goes to index 0.
                val index = root.indexOfChild(webView).takeIf { it >= 0 } ?: 0
                root.addView(view, index)
            }
            val lp = view.layoutParams as FrameLayout.LayoutParams
            lp.width = ViewGroup.LayoutParams.MATCH_PARENT
            lp.height = ViewGroup.LayoutParams.MATCH_PARENT
            lp.leftMargin = 0
            lp.topMargin = 0
            view.layoutParams = lp
        }
        // Falls back to backendName when no engine is active.
        val name = backend?.getEngineName() ?: backendName
        activity.runOnUiThread { showBackendView(name) }
    }

    // Mostra só a superfície de vídeo do backend ativo.
    private fun showBackendView(name: String) {
        exoView?.visibility = if (name == "vlc") View.GONE else View.VISIBLE
        vlcView?.visibility = if (name == "vlc") View.VISIBLE else View.GONE
    }

    fun hideBackendViews() {
        exoView?.visibility = View.GONE
        vlcView?.visibility = View.GONE
    }

    fun callOnMainThread(fallback: Any?, block: () -> Any?): Any? {
        // On the main thread the block runs directly; any exception yields fallback.
        if (Looper.myLooper() == Looper.getMainLooper()) return runCatching { block() }.getOrElse { fallback }
        // A mutable box lets the posted lambda hand its result back to this thread.
        val result = Ref.ObjectRef<Any?>().also { it.element = fallback }
        val latch = CountDownLatch(1)
        activity.runOnUiThread {
            result.element = runCatching { block() }.getOrElse {
                Log.w("IxtavanPlayer", "chamada do player falhou", it)
                fallback
            }
            latch.countDown()
        }
        // On timeout fallback is returned, and the block may still run later with its result
        // discarded.
        if (!latch.await(2, TimeUnit.SECONDS)) {
            Log.w("IxtavanPlayer", "tempo esgotado aguardando o player")
            return fallback
        }
        return result.element
    }

    // Lê um valor do motor atual na thread principal; sem motor, devolve fallback.
    @Suppress("UNCHECKED_CAST")
    fun <T> query(fallback: T, block: PlayerEngine.() -> T): T =
        callOnMainThread(fallback) { backend?.block() ?: fallback } as T

    /**
     * Each setter below posts a runnable holding this player and the value; runOnUiThread runs it
     * immediately when already on the main thread.
     */
    fun seekTo(ms: Long) = activity.runOnUiThread(SeekRunnable(this, ms))

    fun seekToFraction(fraction: Float) = activity.runOnUiThread(PlayerParamRunnable(this, fraction, 0))

    fun setSpeed(speed: Float) = activity.runOnUiThread(PlayerParamRunnable(this, speed, 1))

    fun setVolume(volume: Float) = activity.runOnUiThread(PlayerParamRunnable(this, volume, 2))

    fun setAspectRatio(mode: String) = activity.runOnUiThread(PlayerStringRunnable(this, mode, 0))

    fun setRepeatMode(mode: String) = activity.runOnUiThread(PlayerStringRunnable(this, mode, 1))

    fun setSubtitleStyle(textSp: Float, fg: Int, bg: Int) =
        activity.runOnUiThread(SubtitleStyleRunnable(this, textSp, fg, bg))

    /**
     * Embeds the video in a box of the page: the video views go above the WebView and take the
     * given size and position, until restoreViewLayout undoes it.
     */
    fun applyBounds(width: Int, height: Int, top: Int, left: Int) {
        embedded = true
        // Removing and re-adding appends the view last, so it draws above the WebView.
        listOfNotNull(exoView, overlay).forEach { view ->
            if (view.parent === root) {
                root.removeView(view)
                root.addView(view)
            }
        }
        // Runs synchronously on the calling thread; note the task takes left before top.
        ViewLayoutTask(this, width, height, left, top).run()
    }

    /**
     * Picture-in-picture: a box of a third of the screen in the bottom right corner. A tap on it
     * returns to full screen and calls onExit.
     */
    fun applyPip(enabled: Boolean, onExit: () -> Unit) {
        if (enabled) {
            val w = root.width
            val h = root.height
            // With a 1080x1920 root the box is 360x640 at left 720 and top 1280; h - h/3 keeps the
            // box flush with the bottom when h isn't divisible by 3.
            applyBounds(w / 3, h / 3, h - h / 3, w - w / 3)
            listOfNotNull(exoView, overlay).forEach { view ->
                view.setOnClickListener(ControlClickListener { applyPip(false, onExit) })
            }
        } else {
            // onExit is called even when the views were not embedded.
            if (embedded) restoreViewLayout()
            onExit()
        }
    }

    /**
     * Step is duration/50 clamped: 60000 ms gives 1200, 10000 gives 200 raised to 500, 600000
     * gives 12000 cut to 3000.
     */
    companion object {
        // Passo derivado da duração, limitado entre 500 ms e 3 s.
        @JvmStatic
        fun computeSeekStep(player: IxtavanPlayer, duration: Long): Long =
            minOf(3000L, maxOf(500L, duration / 50))
    }
}
