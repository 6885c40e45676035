/*
 * Reads three device facts from the platform, and each method works on its own. The identifier
 * stays the same across calls. The address is the first usable IPv4 one. The screen metrics come
 * from the context's resources. Failures fall back instead of throwing: a missing ANDROID_ID leads
 * to a generated UUID kept in private preferences, and a network error yields a placeholder
 * address.
 */
package app.device;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.util.DisplayMetrics;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;
import java.util.UUID;

/**
 * Facts about this device that the page and the remote server ask for: a stable id, the local
 * IPv4 address and the display metrics.
 */
public final class DeviceInfo {
    public final Context context;

    public DeviceInfo(Context context) {
        this.context = context;
    }

    /** ANDROID_ID, or else a random id kept in the preferences. */
    @SuppressLint("HardwareIds")
    public final String deviceId() {
        String id = null;
        // Any failure while reading the secure setting is swallowed and treated like an absent id.
        try {
            id = Settings.Secure.getString(this.context.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Throwable ignored) {
        }
        if (id != null && !id.isEmpty()) {
            return id;
        }
        SharedPreferences prefs = this.context.getSharedPreferences("ixtavan_device", Context.MODE_PRIVATE);
        String stored = prefs.getString("device_id", null);
        // The UUID is created on first need and saved with apply, so later calls return the same
        // value for as long as the preferences survive.
        if (stored == null || stored.isEmpty()) {
            stored = UUID.randomUUID().toString();
            prefs.edit().putString("device_id", stored).apply();
        }
        return stored;
    }

    /** The first IPv4 address of an up, non-loopback interface, or "0.0.0.0". */
    public final String ipAddress() {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            // getNetworkInterfaces can return null when the device has no interfaces, which is why
            // the loop condition checks for null.
            while (interfaces != null && interfaces.hasMoreElements()) {
                NetworkInterface networkInterface = interfaces.nextElement();
                if (!networkInterface.isUp() || networkInterface.isLoopback()) {
                    continue;
                }
                Enumeration<InetAddress> addresses = networkInterface.getInetAddresses();
                while (addresses.hasMoreElements()) {
                    InetAddress address = addresses.nextElement();
                    // IPv6 addresses are skipped, and the result depends on the enumeration order
                    // when several interfaces qualify.
                    if (address instanceof Inet4Address && !address.isLoopbackAddress()) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (Throwable ignored) {
        }
        return "0.0.0.0";
    }

    public final DisplayMetrics displayMetrics() {
        return this.context.getResources().getDisplayMetrics();
    }
}
