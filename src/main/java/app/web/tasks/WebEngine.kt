package app.web.tasks

import android.webkit.WebView
import app.device.DeviceInfo
import app.epg.XtreamSession
import app.player.IxtavanPlayer
import app.speech.SpeechInput
import com.ixtavan.tv.MainActivity
import com.ixtavan.tv.web.WebBridge
import java.io.File
import org.json.JSONArray
import remote.RemoteServer

/** Cache of the page's images, filled by PageClient and trimmed oldest first above maxBytes. */
class ImageCache(@JvmField val directory: File) {
    @JvmField var maxBytes = 50L * 1024 * 1024
}

/**
 * Owns the page: loads it, builds the bridge and runs the page's callbacks on the UI thread.
 */
class WebEngine(
    @JvmField val activity: MainActivity,
    @JvmField val webView: WebView,
    host: DeviceInfo,
    player: IxtavanPlayer,
    speech: SpeechInput,
    session: XtreamSession,
    remote: RemoteServer
) {
    @JvmField var startUrl = ""
    /** Told true while a page loads and false once it has finished. */
    @JvmField var eventListener: ((Boolean) -> Unit)? = null
    @JvmField val bridge: Lazy<WebBridge> = lazy { WebBridge(activity, this, host, player, speech, session, remote) }
    @JvmField val imageCache = ImageCache(File(activity.cacheDir, "images"))
    var startUpMode = false

    /** An "ixtavan:" deep link opens the start page with the link as its fragment. */
    fun loadUrl(url: String) {
        if (url.startsWith("ixtavan:")) webView.loadUrl("$startUrl#$url") else webView.loadUrl(url)
    }

    /**
     * Calls window[name] with each argument JSON-encoded, on the UI thread, from any thread; nothing
     * happens when the page does not define it.
     */
    fun dispatch(name: String, vararg args: Any?) {
        val json = JSONArray(args.toList()).toString()
        val script = "window.$name&&window.$name(${json.substring(1, json.length - 1)});"
        activity.runOnUiThread(BridgeActionRunnable(EvaluateScriptTask(this, script, 0), 1))
    }
}
