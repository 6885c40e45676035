/*
 * Stand-in for libVLC (org.videolan.libvlc). libVLC's native engine runs only on Android devices,
 * so this plain Java version takes its place in the build: only the members the app calls, with no
 * decoder or renderer behind them.
 */
package org.videolan.libvlc.interfaces;

/** Base of every libVLC event; {@code type} is the libVLC event code. */
public abstract class AbstractVLCEvent {
    public final int type;

    public AbstractVLCEvent(int type) {
        this.type = type;
    }

    public interface Listener<T extends AbstractVLCEvent> {
        void onEvent(T event);
    }
}
