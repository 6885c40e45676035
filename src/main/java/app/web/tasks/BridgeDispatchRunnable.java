/*
 * Carries a target, a payload and a timestamp, and on run casts them as kind requires. Kind 0
 * treats the target as a WebBridge and the payload as a String, and calls
 * WebBridge.playXtreamStream with the timestamp. Any other kind treats the target as a Media3
 * video EventDispatcher and passes the payload to renderedFirstFrame.
 */
package app.web.tasks;

import androidx.media3.exoplayer.video.VideoRendererEventListener;

import com.ixtavan.tv.web.WebBridge;

// Runnable com várias variantes, escolhidas por `kind`.
public final class BridgeDispatchRunnable implements Runnable {
    public final int kind;
    public final Object target;
    public final Object payload;
    public final long timestamp;

    public BridgeDispatchRunnable(Object target, Object payload, long timestamp, int kind) {
        this.kind = kind;
        this.target = target;
        this.payload = payload;
        this.timestamp = timestamp;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                WebBridge.playXtreamStream(((WebBridge) this.target), ((String) this.payload), this.timestamp);
                return;
            }

            // The timestamp is unused on this path. A target or payload of the wrong type fails
            // with ClassCastException before any call is made.
            default: {
                ((VideoRendererEventListener.EventDispatcher) this.target).renderedFirstFrame(this.payload);
            }
        }
    }
}
