/*
 * Stand-in for libVLC (org.videolan.libvlc). libVLC's native engine runs only on Android devices,
 * so this plain Java version takes its place in the build: only the members the app calls, with no
 * decoder or renderer behind them.
 */
package org.videolan.libvlc.interfaces;

public interface IMedia {
    /** A video elementary stream and its picture size in pixels. */
    class VideoTrack {
        public final int width;
        public final int height;

        public VideoTrack(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }
}
