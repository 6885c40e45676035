/*
 * Implements the phone-remote HTTP endpoints over raw sockets, with one request per connection.
 * handle parses the request line, the headers and a bounded body, and then route picks the
 * endpoint: the page from assets, device info, the published state, pairing or commands. Pairing
 * trades a short-lived code for a random token, which is appended to the "paired" JSON list in
 * preferences. State and command requests are checked against that list. Commands and pairing
 * notices are posted to the main looper through keyListener and textListener.
 */
package remote;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.ranges.IntRange;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.device.DeviceInfo;

/**
 * A small HTTP/1.1 server for the phone remote. GET / gives the phone page; a phone pairs with the
 * code shown on the TV and then sends commands and polls the state the page published. The
 * activity binds the socket and runs the accept loop (AcceptTask kind 0).
 */
public final class RemoteServer {
    /**
     * Ten candidate ports, 8765 to 8774, because IntRange includes both ends.
     */
    public static final IntRange PORTS = new IntRange(8765, 8774);
    /**
     * The largest accepted Content-Length, 64 KiB. A larger body gets 413 before any of it is
     * read.
     */
    private static final int MAX_BODY = 65536;

    public final Context context;
    public final DeviceInfo device;
    public final SharedPreferences prefs;
    public final SecureRandom random = new SecureRandom();
    /**
     * The accept loop polls this flag, so clearing it stops accepting within one 10 s socket
     * timeout.
     */
    public final AtomicBoolean running = new AtomicBoolean(false);
    public volatile ServerSocket serverSocket;
    public volatile int port;
    /**
     * Four threads serve connections, so at most four requests run at once, and further tasks wait
     * in the pool's queue.
     */
    public final ExecutorService executor = Executors.newFixedThreadPool(4);
    public volatile Function2 keyListener;
    public volatile Function1 textListener;
    /**
     * Raw JSON returned unchanged to paired phones from /api/state. It starts as an empty object.
     */
    public volatile String publishedState = "{}";
    // Set by the bridge's remoteInfo under a lock on this server; a pairing clears it.
    public String pairCode;
    /**
     * Epoch milliseconds after which pairCode is refused.
     */
    public long pairExpiresAt;

    /**
     * Server threads post listener calls through this handler so that the listeners run on the
     * main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public RemoteServer(Context context, DeviceInfo device) {
        this.context = context;
        this.device = device;
        this.prefs = context.getSharedPreferences("ixtavan_remote", Context.MODE_PRIVATE);
    }

    /**
     * Prefers a saved tv_name, then the device model, then a fixed default, and treats an empty
     * string as unset.
     */
    public final String displayName() {
        String name = prefs.getString("tv_name", null);
        if (name != null && !name.isEmpty()) {
            return name;
        }
        String model = Build.MODEL;
        return model != null && !model.isEmpty() ? model : "Ixtavan TV";
    }

    /**
     * The list is parsed fresh from preferences on every call, and entries that are not JSON
     * objects are skipped.
     */
    public final List<JSONObject> pairedDevices() {
        List<JSONObject> list = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(prefs.getString("paired", "[]"));
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.optJSONObject(i);
                if (item != null) {
                    list.add(item);
                }
            }
        } catch (JSONException e) {
            // an unreadable list counts as empty
        }
        return list;
    }

    /**
     * Replaces the whole stored list, so callers pass the full list, not only the changes.
     */
    public final void savePaired(List<JSONObject> list) {
        JSONArray array = new JSONArray();
        for (JSONObject item : list) {
            array.put(item);
        }
        prefs.edit().putString("paired", array.toString()).apply();
    }

    /** Draws the QR code of url as one SVG path and returns it as a data URI. */
    public static String qrCode(String url) throws WriterException {
        // A margin of 1 leaves a one-module quiet zone. A size of 0 by 0 lets the writer use the
        // code's own size, so one SVG unit equals one module.
        Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
        hints.put(EncodeHintType.MARGIN, 1);
        BitMatrix matrix = new QRCodeWriter().encode(url, BarcodeFormat.QR_CODE, 0, 0, hints);
        int width = matrix.getWidth();
        int height = matrix.getHeight();
        StringBuilder path = new StringBuilder();
        // Each horizontal run of dark modules becomes one rectangle. For example, dark x=3..5 on
        // row 7 gives M3 7h3v1h-3z.
        for (int y = 0; y < height; y++) {
            int x = 0;
            while (x < width) {
                if (!matrix.get(x, y)) {
                    x++;
                    continue;
                }
                int start = x;
                while (x < width && matrix.get(x, y)) {
                    x++;
                }
                path.append('M').append(start).append(' ').append(y)
                        .append('h').append(x - start).append("v1h-").append(x - start).append('z');
            }
        }
        String svg = "<svg xmlns=\"http://www.w3.org/2000/svg\" viewBox=\"0 0 " + width + " " + height
                + "\" shape-rendering=\"crispEdges\"><rect width=\"" + width + "\" height=\"" + height
                + "\" fill=\"#fff\"/><path fill=\"#000\" d=\"" + path + "\"/></svg>";
        // Base64 without line breaks keeps the data URI on a single line.
        return "data:image/svg+xml;base64,"
                + Base64.encodeToString(svg.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    /** Serves one request on socket and closes it. */
    public final void handle(Socket socket) {
        // The socket is closed on every path, including early returns.
        try (Socket s = socket) {
            // A stalled read ends with a SocketTimeoutException, which is an IOException, so the
            // request is dropped without an answer.
            s.setSoTimeout(10000);
            InputStream in = new BufferedInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            String requestLine = readLine(in);
            if (requestLine == null) {
                return;
            }
            // For example, "GET /api/state?x=1 HTTP/1.1" gives method GET and, once the query is
            // cut off, the path /api/state.
            String[] parts = requestLine.split(" ");
            if (parts.length < 2) {
                respond(out, 400, "application/json", error("bad request"));
                return;
            }
            String method = parts[0].toUpperCase(Locale.ROOT);
            String path = parts[1];
            int query = path.indexOf('?');
            if (query >= 0) {
                path = path.substring(0, query);
            }
            Map<String, String> headers = new HashMap<>();
            String line;
            // Headers are read up to the blank line. Names are lowercased so that lookups ignore
            // case. A repeated name keeps its last value. Lines without a colon after the first
            // character are ignored.
            while ((line = readLine(in)) != null && !line.isEmpty()) {
                int colon = line.indexOf(':');
                if (colon > 0) {
                    headers.put(line.substring(0, colon).trim().toLowerCase(Locale.ROOT), line.substring(colon + 1).trim());
                }
            }
            int length = 0;
            try {
                String value = headers.get("content-length");
                // A missing header means an empty body.
                length = value == null ? 0 : Integer.parseInt(value);
            } catch (NumberFormatException e) {
                respond(out, 400, "application/json", error("bad length"));
                return;
            }
            // Negative lengths are refused along with oversize ones, since new byte[length] would
            // throw on a negative value.
            if (length < 0 || length > MAX_BODY) {
                respond(out, 413, "application/json", error("too large"));
                return;
            }
            byte[] body = new byte[length];
            int read = 0;
            // A single read can return fewer bytes than asked, so the loop repeats. If the stream
            // ends early, only the bytes received are decoded.
            while (read < length) {
                int n = in.read(body, read, length - read);
                if (n == -1) {
                    break;
                }
                read += n;
            }
            route(out, method, path, headers, new String(body, 0, read, StandardCharsets.UTF_8));
        } catch (IOException e) {
            // the phone went away; nothing to answer
        }
    }

    private void route(OutputStream out, String method, String path, Map<String, String> headers, String body)
            throws IOException {
        // Method and path are matched exactly and with case, and anything unmatched gets 404.
        if ("GET".equals(method) && ("/".equals(path) || "/index.html".equals(path))) {
            byte[] page;
            try (InputStream asset = context.getAssets().open("remote.html")) {
                page = readAll(asset);
            }
            respond(out, 200, "text/html; charset=utf-8", page);
        } else if ("GET".equals(method) && "/api/info".equals(path)) {
            JSONObject info = new JSONObject();
            try {
                info.put("name", displayName());
                info.put("deviceId", device.deviceId());
            } catch (JSONException e) {
                // keys are plain strings
            }
            respond(out, 200, "application/json", info.toString().getBytes(StandardCharsets.UTF_8));
        } else if ("GET".equals(method) && "/api/state".equals(path)) {
            // The token comes from the X-Remote-Token header here, while commands carry it in the
            // JSON body.
            if (isPaired(headers.get("x-remote-token"))) {
                respond(out, 200, "application/json", publishedState.getBytes(StandardCharsets.UTF_8));
            } else {
                respond(out, 401, "application/json", error("not paired"));
            }
        } else if ("POST".equals(method) && "/api/pair".equals(path)) {
            JSONObject request = parse(body);
            // An unparsable body and a rejected code both end in 403.
            String reply = request == null ? null : pair(request.optString("code", ""), request.optString("name", ""));
            if (reply != null) {
                respond(out, 200, "application/json", reply.getBytes(StandardCharsets.UTF_8));
            } else {
                respond(out, 403, "application/json", error("wrong or expired code"));
            }
        } else if ("POST".equals(method) && "/api/command".equals(path)) {
            JSONObject request = parse(body);
            if (request != null && isPaired(request.optString("token", null))) {
                final String command = request.optString("command", "");
                final String value = request.optString("value", "");
                // Read once, so the posted call uses the listener that was present when the
                // request arrived.
                final Function2 listener = keyListener;
                if (listener != null) {
                    // The reply is sent at once, without waiting for the listener to run.
                    mainHandler.post(() -> listener.invoke(command, value));
                }
                respond(out, 200, "application/json", "{\"ok\":true}".getBytes(StandardCharsets.UTF_8));
            } else {
                respond(out, 401, "application/json", error("not paired"));
            }
        } else {
            respond(out, 404, "application/json", error("not found"));
        }
    }

    /** Returns the reply of a successful pairing, or null when the code is wrong or expired. */
    private synchronized String pair(String code, String phoneName) {
        // Runs under the server's lock, so only one phone can pair with a given code: the first
        // clears pairCode before the second gets the lock.
        String expected = pairCode;
        // The typed code is trimmed and uppercased before the comparison, so " ab12 " matches
        // "AB12". A time equal to pairExpiresAt is still accepted.
        if (expected == null || !expected.equals(code.trim().toUpperCase(Locale.ROOT))
                || System.currentTimeMillis() > pairExpiresAt) {
            return null;
        }
        // The 16 random bytes become a 32-character hex token, and masking gives each byte its
        // unsigned value from 0 to 255.
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        StringBuilder token = new StringBuilder();
        for (byte b : bytes) {
            token.append(String.format(Locale.ROOT, "%02x", b & 0xff));
        }
        // A blank phone name is stored as "Phone".
        final String name = phoneName.trim().isEmpty() ? "Phone" : phoneName.trim();
        JSONObject reply = new JSONObject();
        try {
            JSONObject entry = new JSONObject();
            entry.put("token", token.toString());
            entry.put("name", name);
            entry.put("at", System.currentTimeMillis());
            // The read, append and save of the stored list all happen under the same lock, so two
            // pairings cannot drop each other's entries.
            List<JSONObject> paired = pairedDevices();
            paired.add(entry);
            savePaired(paired);
            reply.put("ok", true);
            reply.put("token", token.toString());
            reply.put("name", displayName());
        } catch (JSONException e) {
            return null;
        }
        // Clearing the code makes it single-use, and this happens only after the entry has been
        // saved.
        pairCode = null;
        final Function1 listener = textListener;
        if (listener != null) {
            // textListener receives the paired phone's name on the main thread.
            mainHandler.post(() -> listener.invoke(name));
        }
        return reply.toString();
    }

    private boolean isPaired(String token) {
        if (token == null || token.isEmpty()) {
            return false;
        }
        // A linear scan of the stored list, which is parsed again for each request.
        for (JSONObject item : pairedDevices()) {
            if (token.equals(item.optString("token", null))) {
                return true;
            }
        }
        return false;
    }

    private static JSONObject parse(String body) {
        try {
            return new JSONObject(body);
        } catch (JSONException e) {
            return null;
        }
    }

    private static byte[] error(String message) {
        // quote escapes the message, so the body stays valid JSON.
        return ("{\"ok\":false,\"error\":" + JSONObject.quote(message) + "}").getBytes(StandardCharsets.UTF_8);
    }

    private static void respond(OutputStream out, int status, String type, byte[] body) throws IOException {
        String reason;
        switch (status) {
            case 200: reason = "OK"; break;
            case 400: reason = "Bad Request"; break;
            case 401: reason = "Unauthorized"; break;
            case 403: reason = "Forbidden"; break;
            case 413: reason = "Payload Too Large"; break;
            // Any status not listed above gets the reason Not Found.
            default: reason = "Not Found"; break;
        }
        // Content-Length is the byte count of body, and Connection: close matches handle closing
        // the socket after one response.
        String head = "HTTP/1.1 " + status + " " + reason + "\r\n"
                + "Content-Type: " + type + "\r\n"
                + "Content-Length: " + body.length + "\r\n"
                + "Cache-Control: no-store\r\n"
                + "Connection: close\r\n\r\n";
        out.write(head.getBytes(StandardCharsets.ISO_8859_1));
        out.write(body);
        out.flush();
    }

    /** Reads one header line without its line end; null at the end of the stream. */
    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1) {
            if (c == '\n') {
                break;
            }
            // A CR byte is dropped wherever it appears. Bytes past 8192 are consumed but not kept,
            // so an overlong line is cut short instead of buffered.
            if (c != '\r' && line.size() < 8192) {
                line.write(c);
            }
        }
        // A last line without a newline is still returned. The result is null only when the stream
        // ended before any byte was kept.
        if (c == -1 && line.size() == 0) {
            return null;
        }
        return new String(line.toByteArray(), StandardCharsets.ISO_8859_1);
    }

    /**
     * Reads the stream to its end in 8 KiB chunks.
     */
    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        int n;
        while ((n = in.read(chunk)) != -1) {
            buffer.write(chunk, 0, n);
        }
        return buffer.toByteArray();
    }
}
