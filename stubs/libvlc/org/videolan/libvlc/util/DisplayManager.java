/*
 * Stand-in for libVLC (org.videolan.libvlc). libVLC's native engine runs only on Android devices,
 * so this plain Java version takes its place in the build: only the members the app calls, with no
 * decoder or renderer behind them.
 */
package org.videolan.libvlc.util;

/** Display routing for MediaPlayer.attachViews; the app passes none (null). */
public class DisplayManager {
}
