/*
 * Tests the activity's remote server over loopback HTTP. Each test starts MainActivity, takes its
 * WebBridge and watches the page callbacks through RecordingWebView's shared script list. The http
 * helper sends requests and stores the response code in status, which assertions read right after
 * each call. The tests cover pairing info and its QR code, code checks and expiry, token checks on
 * commands and state, revoking, name and status, and shutdown with the activity.
 */
package remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.util.Base64;
import android.webkit.WebView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.ixtavan.tv.MainActivity;
import com.ixtavan.tv.R;
import com.ixtavan.tv.RecordingWebView;
import com.ixtavan.tv.web.WebBridge;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** The phone remote, with HttpURLConnection on 127.0.0.1 standing in for the phone. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class RemoteServerTest {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebBridge bridge;
    /**
     * Response code of the most recent http call; each call overwrites it.
     */
    private int status;

    @Before
    public void start() {
        // The script list is static and outlives each test. Clearing it keeps await and calls from
        // seeing callbacks from earlier tests.
        RecordingWebView.scripts.clear();
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        WebView webView = activity.findViewById(R.id.webview);
        bridge = (WebBridge) shadowOf(webView).getJavascriptInterface("Android");
    }

    @After
    public void stop() {
        // The status test destroys the activity itself, so this check keeps it from being
        // destroyed twice.
        if (!activity.isDestroyed()) controller.pause().stop().destroy();
    }

    @Test
    public void remoteInfoGivesACodeAQrOfThePairUrlAndServesThePhonePage() throws Exception {
        JSONObject info = new JSONObject(bridge.remoteInfo());
        String code = info.getString("code");
        // Six characters from A-H, J-N, P-Z and 2-9, so I, O, 0 and 1 never appear.
        assertTrue(code, code.matches("[A-HJ-NP-Z2-9]{6}"));
        long left = info.getLong("expiresAt") - System.currentTimeMillis();
        // The code lasts 120 s. Requiring more than 110 s to be left allows up to 10 s between
        // issuing the code and reading the clock here.
        assertTrue(left > 110_000 && left <= 120_000);
        assertTrue(info.getBoolean("running"));
        assertEquals(activity.remote.port, info.getInt("port"));
        assertTrue(info.getString("url").endsWith(":" + activity.remote.port));
        assertEquals(info.getString("url") + "/#" + code, info.getString("pairUrl"));
        // The QR image must decode to exactly the pair URL.
        assertEquals(info.getString("pairUrl"), readQr(info.getString("qr")));

        // GET / returns the phone page, which refers to the pairing endpoint.
        assertTrue(http("GET", "/", null, null).contains("/api/pair"));
        assertEquals(200, status);
    }

    @Test
    public void pairingTakesOnlyTheCurrentCodeBeforeItExpires() throws Exception {
        String code = new JSONObject(bridge.remoteInfo()).getString("code");
        // Only the first character changes: 'A' becomes 'B' and anything else becomes 'A', so the
        // code is always wrong.
        String wrong = code.charAt(0) == 'A' ? "B" + code.substring(1) : "A" + code.substring(1);
        http("POST", "/api/pair", null, "{\"code\":\"" + wrong + "\",\"name\":\"Pixel\"}");
        assertEquals(403, status);

        // Setting the expiry 1 ms in the past, while holding the server object's lock, makes the
        // correct code too late. It must then be refused with 403, and no phone is paired.
        synchronized (activity.remote) { activity.remote.pairExpiresAt = System.currentTimeMillis() - 1; }
        http("POST", "/api/pair", null, "{\"code\":\"" + code + "\",\"name\":\"Pixel\"}");
        assertEquals(403, status);
        assertEquals(0, bridge.remotePairedCount());

        String token = pair("Pixel");
        // A token is 32 lowercase hex characters.
        assertTrue(token, token.matches("[0-9a-f]{32}"));
        // await runs the main looper until the callback appears. Exactly one call is expected,
        // with the phone name as a quoted string.
        assertEquals(List.of("window.onRemotePaired&&window.onRemotePaired(\"Pixel\");"), RecordingWebView.await("onRemotePaired"));
        assertEquals(1, bridge.remotePairedCount());
    }

    @Test
    public void aPairedPhoneSendsCommandsAndReadsThePublishedStateUntilRevoked() throws Exception {
        String token = pair("Pixel");
        // An unknown token is refused with 401 before the command is looked at.
        http("POST", "/api/command", null, "{\"token\":\"nope\",\"command\":\"up\",\"value\":\"\"}");
        assertEquals(401, status);
        http("POST", "/api/command", null, "{\"token\":\"" + token + "\",\"command\":\"text\",\"value\":\"abc\"}");
        assertEquals(200, status);
        // Command and value reach the page as two quoted string arguments.
        assertEquals(List.of("window.onRemoteCommand&&window.onRemoteCommand(\"text\",\"abc\");"), RecordingWebView.await("onRemoteCommand"));

        bridge.remotePublish("{\"screen\":\"home\"}");
        // The text is 32,769 characters, one more than 32,768. The read below still returns the
        // first state, so this oversized publish is not kept.
        char[] big = new char[32_769];
        Arrays.fill(big, 'x');
        bridge.remotePublish(new String(big));
        assertEquals("{\"screen\":\"home\"}", http("GET", "/api/state", token, null));
        assertEquals(200, status);
        // Without the X-Remote-Token header, reading state is refused with 401.
        http("GET", "/api/state", null, null);
        assertEquals(401, status);

        // Revoking drops every token, so both the state read and commands refuse the old token
        // afterwards.
        bridge.remoteRevokeAll();
        assertEquals(0, bridge.remotePairedCount());
        http("GET", "/api/state", token, null);
        assertEquals(401, status);
        http("POST", "/api/command", null, "{\"token\":\"" + token + "\",\"command\":\"ok\"}");
        assertEquals(401, status);
    }

    @Test
    public void statusAndNameFollowTheServerAndTheServerStopsWithTheActivity() throws Exception {
        // The empty name at the end does not replace the one before it. The long name is trimmed
        // and shortened, so " 42" is dropped.
        bridge.remoteSetName("   ");
        bridge.remoteSetName("  Sala de estar do apartamento 42  ");
        bridge.remoteSetName("");
        assertEquals("Sala de estar do apartamento", bridge.remoteName());
        pair("Pixel");
        JSONObject s = new JSONObject(bridge.remoteStatus());
        assertTrue(s.getBoolean("running"));
        assertEquals(activity.remote.port, s.getInt("port"));
        assertEquals("Sala de estar do apartamento", s.getString("name"));
        assertEquals(1, s.getInt("paired"));
        // The URL is built from the device's IP address and the server port.
        assertEquals("http://" + activity.remote.device.ipAddress() + ":" + activity.remote.port, s.getString("url"));

        // The socket reference is kept so it can still be checked after the activity is gone.
        ServerSocket socket = activity.remote.serverSocket;
        // Destroying the activity shuts the server down: the socket is closed, running is false
        // and the status reports it.
        controller.pause().stop().destroy();
        assertTrue(socket.isClosed());
        assertFalse(activity.remote.running.get());
        assertFalse(new JSONObject(bridge.remoteStatus()).getBoolean("running"));
    }

    /** Pairs a phone with a fresh code and returns its token. */
    private String pair(String name) throws Exception {
        // remoteInfo supplies the code that pairing needs. The reply is JSON with ok and the new
        // token.
        String code = new JSONObject(bridge.remoteInfo()).getString("code");
        JSONObject reply = new JSONObject(http("POST", "/api/pair", null,
                "{\"code\":\"" + code + "\",\"name\":\"" + name + "\"}"));
        assertEquals(200, status);
        assertTrue(reply.getBoolean("ok"));
        return reply.getString("token");
    }

    /**
     * The token, when given, travels in the X-Remote-Token header, and a body is sent as JSON.
     */
    private String http(String method, String path, String token, String body) throws Exception {
        URL url = new URL("http://127.0.0.1:" + activity.remote.port + path);
        HttpURLConnection c = (HttpURLConnection) url.openConnection();
        c.setRequestMethod(method);
        if (token != null) c.setRequestProperty("X-Remote-Token", token);
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = c.getOutputStream()) { out.write(body.getBytes(StandardCharsets.UTF_8)); }
        }
        status = c.getResponseCode();
        // For codes of 400 and up, HttpURLConnection throws from getInputStream, so the error
        // stream is read instead.
        try (InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } finally {
            c.disconnect();
        }
    }

    /** Redraws the SVG path of a QR data URI as pixels and decodes it. */
    private static String readQr(String uri) throws Exception {
        // The QR code arrives as base64 SVG. The viewBox gives the module grid, w wide and h high.
        String prefix = "data:image/svg+xml;base64,";
        assertTrue(uri.startsWith(prefix));
        String svg = new String(Base64.decode(uri.substring(prefix.length()), Base64.DEFAULT), StandardCharsets.UTF_8);
        Matcher size = Pattern.compile("viewBox=\"0 0 (\\d+) (\\d+)\"").matcher(svg);
        assertTrue(svg, size.find());
        int w = Integer.parseInt(size.group(1)), h = Integer.parseInt(size.group(2)), scale = 4;
        int[] pixels = new int[w * h * scale * scale];
        Arrays.fill(pixels, 0xffffffff);
        // Each path "Mx yhNv1h-Nz" is a black run of N modules on row y, one module high. The \3
        // backreference makes the return width equal the run width.
        Matcher run = Pattern.compile("M(\\d+) (\\d+)h(\\d+)v1h-\\3z").matcher(svg);
        while (run.find()) {
            int x0 = Integer.parseInt(run.group(1)), y = Integer.parseInt(run.group(2)), n = Integer.parseInt(run.group(3));
            // Each module becomes a 4 by 4 block of pixels. For example, M3 5h2v1h-2z fills x 12
            // to 19 and y 20 to 23.
            for (int x = x0 * scale; x < (x0 + n) * scale; x++)
                for (int dy = 0; dy < scale; dy++) pixels[(y * scale + dy) * w * scale + x] = 0xff000000;
        }
        BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w * scale, h * scale, pixels)));
        // The PURE_BARCODE hint tells ZXing the image holds only an unrotated code, as drawn here.
        return new QRCodeReader().decode(bitmap, Map.of(DecodeHintType.PURE_BARCODE, Boolean.TRUE)).getText();
    }
}
