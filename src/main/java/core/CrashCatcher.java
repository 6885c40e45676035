/*
 * Records the latest uncaught exception in a single file and reads it back later. The constructor
 * takes the handler to chain to, and it is called after every write attempt, so normal crash
 * handling still happens. Each crash overwrites the file, so only the last report is kept.
 * lastCrash returns that report as UTF-8 text.
 */
package core;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.google.common.io.ByteStreams;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Uncaught exception handler: writes the crash to filesDir/last_crash.txt, then hands the
 * exception on to the handler that was installed before it.
 */
public final class CrashCatcher implements Thread.UncaughtExceptionHandler {
    public static final String FILE_NAME = "last_crash.txt";

    public final Thread.UncaughtExceptionHandler previous;
    public final Context context;

    public CrashCatcher(Thread.UncaughtExceptionHandler previous, Context context) {
        this.previous = previous;
        this.context = context;
    }

    @Override
    public final void uncaughtException(Thread thread, Throwable throwable) {
        // Write errors are ignored so the previous handler always runs.
        try {
            // The report has a short header (local time with zone offset, thread name, device, SDK
            // level and app version) followed by the full stack trace.
            String text = "time: " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.US).format(new Date()) + "\n"
                    + "thread: " + thread.getName() + "\n"
                    + "device: " + Build.MANUFACTURER + " " + Build.MODEL + "\n"
                    + "sdk: " + Build.VERSION.SDK_INT + "\n"
                    + "version: 1.7.1\n\n"
                    + Log.getStackTraceString(throwable);
            // FileOutputStream without append truncates the file, so the earlier report is
            // replaced.
            try (FileOutputStream out = new FileOutputStream(new File(this.context.getFilesDir(), FILE_NAME))) {
                out.write(text.getBytes(StandardCharsets.UTF_8));
            }
        } catch (Throwable ignored) {
        }
        Thread.UncaughtExceptionHandler handler = this.previous;
        // With no previous handler, nothing runs after the report is written.
        if (handler != null) {
            handler.uncaughtException(thread, throwable);
        }
    }

    /** The last crash report, or "" when there is none. */
    public static String lastCrash(Context context) {
        try {
            File file = new File(context.getFilesDir(), FILE_NAME);
            if (!file.isFile()) {
                return "";
            }
            try (FileInputStream in = new FileInputStream(file)) {
                return new String(ByteStreams.toByteArray(in), StandardCharsets.UTF_8);
            }
        } catch (Throwable th) {
            // Any read error is treated like a missing report.
            return "";
        }
    }
}
