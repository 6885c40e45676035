/*
 * Drives the page bridge of a real MainActivity under Robolectric against a local panel served
 * from a data file. Each bridge call answers asynchronously by running a script in the web view;
 * the recorded scripts are matched by callback name and their arguments parsed as JSON. The tests
 * cover login, raw requests, the catalog build and its cancellation, home rows and search, the
 * guide, playback URLs, the parental PIN and scheduled refresh. Every test starts a fresh panel
 * and activity and tears both down, also resetting the shared domain policy.
 */
package app.epg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.ixtavan.tv.MainActivity;
import com.ixtavan.tv.RecordingWebView;
import com.ixtavan.tv.web.WebBridge;

import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import panel.XtreamPanel;

/** The Xtream, catalog and EPG jobs, called through the page's bridge against the stand-in panel. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class XtreamBridgeTest {
    /**
     * The account the panel data accepts; the tests also use them to build the expected stream
     * paths.
     */
    private static final String USER = "ixtavan", PASS = "tv-demo-2468";
    /**
     * The current year, so the year-based home row matches the panel data whenever the test runs.
     */
    private final int year = Calendar.getInstance().get(Calendar.YEAR);
    private XtreamPanel panel;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebBridge bridge;

    @Before
    public void setUp() throws Exception {
        // A new panel for each test, so sessions and handlers added by one test don't reach the
        // next.
        panel = XtreamPanel.start(0, Path.of("stubs/panel/panel-data.txt"));
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // setup() runs the activity through create, start and resume, so the web view and its
        // bridge exist before use.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        // The same bridge object the page reaches under the name "Android", so calls go through
        // the page's path.
        bridge = (WebBridge) shadowOf(activity.webView).getJavascriptInterface("Android");
        // Drops scripts run during launch, so await sees only callbacks caused by the test.
        RecordingWebView.scripts.clear();
    }

    @After
    public void tearDown() {
        // The domain policy is static, so it is reset before the activity and panel go away.
        NetworkPolicy.setAllowedDomain("");
        controller.pause().stop().destroy();
        panel.stop();
    }

    /** Waits up to 10 s for the page callback NAME, takes the first one and returns its arguments. */
    private JSONArray await(String name) throws Exception {
        List<String> calls = RecordingWebView.await(name);
        if (calls.isEmpty()) throw new AssertionError("no " + name);
        String s = calls.get(0);
        RecordingWebView.scripts.remove(s);
        // The arguments are the text after the first '(' minus the last two characters, wrapped in
        // brackets: onX("r",null); gives ["r",null]. Removing the script lets the next await of
        // the same name reach the following call.
        return new JSONArray("[" + s.substring(s.indexOf('(') + 1, s.length() - 2) + "]");
    }

    /**
     * "r" is the request id the page passes; the callback echoes it as argument 0.
     */
    private JSONArray login(String password) throws Exception {
        bridge.xtreamLogin(panel.baseUrl(), USER, password, "r");
        return await("onXtreamLogin");
    }

    @Test
    public void loginStoresTheSessionAndLogoutDropsIt() throws Exception {
        // A refused login returns null data and a message in argument 2 and stores no session.
        JSONArray refused = login("wrong");
        assertTrue(refused.isNull(1));
        assertEquals("Usuário ou senha inválidos.", refused.getString(2));
        assertEquals("", bridge.xtreamSession());

        JSONArray ok = login(PASS);
        assertEquals("r", ok.getString(0));
        assertEquals("Active", new JSONObject(ok.getString(1)).getString("status"));
        assertTrue(ok.isNull(2));
        JSONObject session = new JSONObject(bridge.xtreamSession());
        assertEquals(panel.baseUrl(), session.getString("server"));
        assertEquals(USER, session.getString("username"));
        // The session shown to the page carries server and username but never the password, while
        // the stored credentials remain readable natively.
        assertFalse(session.has("password"));
        assertNotNull(new XtreamSession(activity).getCreds());

        // Logout clears both what the page sees and the stored credentials.
        bridge.xtreamLogout();
        assertEquals("", bridge.xtreamSession());
        assertNull(new XtreamSession(activity).getCreds());
    }

    @Test
    public void requestSendsTheParamsToThePanelAction() throws Exception {
        login(PASS);
        // Params come as a JSON string; malformed JSON yields null data and a non-empty error, not
        // a thrown exception.
        bridge.xtreamRequest("get_vod_info", "{\"vod_id\":202}", "q");
        JSONArray result = await("onXtreamResult");
        assertEquals("q", result.getString(0));
        assertEquals("O Último Farol", new JSONObject(result.getString(1)).getJSONObject("info").getString("name"));
        bridge.xtreamRequest("get_vod_info", "{bad", "q");
        result = await("onXtreamResult");
        assertTrue(result.isNull(1));
        assertFalse(result.getString(2).isEmpty());
    }

    @Test
    public void warmCatalogReportsStagesThenTheHomeFeed() throws Exception {
        login(PASS);
        // Before any build the feed reports not ready.
        assertFalse(new JSONObject(bridge.homeFeed(year)).getBoolean("ready"));
        bridge.xtreamWarmCatalog(false, year);
        // await takes the first recorded script of a name, so the progress calls can still be read
        // after the ready call, in their own order.
        JSONObject ready = new JSONObject(await("onCatalogReady").getString(0));
        assertTrue(ready.getBoolean("ready"));
        assertEquals("moviesYear", ready.getJSONArray("rows").getJSONObject(0).getString("id"));
        assertEquals("catalog", await("onCatalogProgress").getString(0));
        assertEquals("feed", await("onCatalogProgress").getString(0));
        // The feed pushed to the page equals what homeFeed returns later.
        assertEquals(ready.toString(), new JSONObject(bridge.homeFeed(year)).toString());
    }

    @Test
    public void warmCatalogOnAMeteredNetworkIsRefused() throws Exception {
        // Capabilities with INTERNET but without NOT_METERED make the active network count as
        // metered; the first argument true is what the refusal depends on here.
        ConnectivityManager cm = activity.getSystemService(ConnectivityManager.class);
        NetworkCapabilities metered = ShadowNetworkCapabilities.newInstance();
        shadowOf(metered).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), metered);
        // No login is made; the refusal is reported through onCatalogReady with reason "metered".
        bridge.xtreamWarmCatalog(true, year);
        JSONObject ready = new JSONObject(await("onCatalogReady").getString(0));
        assertFalse(ready.getBoolean("ready"));
        assertEquals("metered", ready.getString("reason"));
    }

    @Test
    public void cancelStopsTheCatalogBuild() throws Exception {
        login(PASS);
        CountDownLatch cancelled = new CountDownLatch(1);
        // The panel holds its lists back until the page has cancelled.
        panel.server.createContext("/player_api.php", ex -> {
            try {
                // The wait is bounded so a missing cancel can't hang the panel's handler thread.
                cancelled.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
            }
            // Length 2 matches the two bytes of "[]".
            ex.sendResponseHeaders(200, 2);
            ex.getResponseBody().write("[]".getBytes());
            ex.close();
        });
        // The build reports the "catalog" stage and then blocks on the held requests, which gives
        // the test a window to cancel.
        bridge.xtreamWarmCatalog(false, year);
        assertEquals("catalog", await("onCatalogProgress").getString(0));
        bridge.xtreamCancelCatalog();
        cancelled.countDown();
        // Releasing the panel after the cancel lets the build finish its requests and report
        // "cancelled" rather than a feed.
        assertEquals("cancelled", new JSONObject(await("onCatalogReady").getString(0)).optString("reason"));
    }

    @Test
    public void aSessionSwitchWhileTheBuildWritesLeavesNoFeedForTheNewServer() throws Exception {
        login(PASS);
        CatalogSearch index = bridge.searchIndex;
        // Same panel under another host name, so the stored server changes while the data stays
        // reachable.
        String other = panel.baseUrl().replace("127.0.0.1", "localhost");
        Thread[] switcher = new Thread[1];
        // The user logs in to another server just as the build has written its index.
        index.progressListener = stage -> {
            // The null check makes only the first "feed" report start the switch.
            if (stage.equals("feed") && switcher[0] == null) {
                switcher[0] = new Thread(() -> { bridge.xtream.login(other, USER, PASS); index.invalidate(); });
                switcher[0].start();
                try {
                    // Bounded so the build can't stall if the login hangs.
                    switcher[0].join(1000);
                } catch (InterruptedException ignored) {
                }
            }
            return kotlin.Unit.INSTANCE;
        };
        // The build is run from the test thread, so the listener runs inside it at the moment it
        // has written its index.
        index.ensureCatalog();
        // Waiting for the switch to end makes the following checks see the new session.
        switcher[0].join();
        assertEquals(other, bridge.xtream.getCreds().getServer());
        // The feed built for the old server must not be served for the new one.
        assertFalse(new JSONObject(bridge.homeFeed(year)).getBoolean("ready"));
    }

    @Test
    public void homeRowAndSearchAnswerFromThePanelCatalog() throws Exception {
        login(PASS);
        bridge.homeRow("moviesYear", year, "h");
        JSONObject row = new JSONObject(await("onXtreamResult").getString(1));
        assertEquals(year, row.getInt("year"));
        // 8 is the count of this year's films in the panel data; an unknown row id gives an empty
        // object.
        assertEquals(8, row.getInt("total"));
        bridge.homeRow("unknown", year, "h");
        assertEquals("{}", await("onXtreamResult").getString(1));

        // "ultimo" finds "O Último Farol", so search ignores accents and case, while the lone "Ú"
        // is expected to find nothing.
        bridge.xtreamSearch("ultimo", "s");
        JSONArray found = new JSONArray(await("onXtreamResult").getString(1));
        assertEquals("O Último Farol", found.getJSONObject(0).getString("name"));
        bridge.xtreamSearch("Ú", "s");
        assertEquals("[]", await("onXtreamResult").getString(1));
    }

    @Test
    public void epgComesFromTheChannelTableAndTheXmltvGuide() throws Exception {
        login(PASS);
        // The channel is asked for by stream id; the reply carries that id and its programmes.
        bridge.epgFetchChannel("102", "Esporte Total HD");
        JSONArray channel = await("onEpgChannel");
        assertEquals("102", channel.getString(0));
        JSONArray programs = new JSONArray(channel.getString(1));
        assertTrue(programs.length() > 0);
        // Any of the channel's titles is accepted, since which programme comes first isn't fixed
        // by the test.
        assertTrue("Gols da Rodada;Mesa Redonda;Futebol ao Vivo;Tênis Internacional;Resumo Esportivo"
                .contains(programs.getJSONObject(0).getString("title")));

        bridge.epgRefresh(false);
        JSONObject status = new JSONObject(await("onEpgReady").getString(0));
        // Four channels in the panel guide, with programmes and an empty error string.
        assertEquals(4, status.getInt("channels"));
        assertTrue(status.getInt("programs") > 0);
        assertEquals("", status.getString("error"));

        // The channel list as the page sends it; the "epg" id ties the channel to the guide.
        String ch = "[{\"id\":\"101\",\"name\":\"Canal Notícias 24h\",\"epg\":\"noticias24.br\"}]";
        JSONObject now = new JSONObject(bridge.epgNow(ch)).getJSONObject("101").getJSONObject("now");
        long t = System.currentTimeMillis() / 1000;
        // The "now" programme must span the current epoch second: start inclusive, stop exclusive.
        assertTrue(now.getLong("start") <= t && t < now.getLong("stop"));
        // 1 h back and 0 h ahead (clamped to 1 h): four or five half-hour slots.
        int slots = new JSONArray(bridge.epgGuide(ch, 1, 0)).length();
        assertTrue(slots + " slots", slots == 4 || slots == 5);

        bridge.xtreamLogout();
        // Logout also empties the loaded guide.
        assertEquals(0, new JSONObject(bridge.epgStatus()).getInt("programs"));
    }

    @Test
    public void playBuildsStreamUrlsFromTheSessionWithinThePolicy() throws Exception {
        login(PASS);
        String account = "/" + USER + "/" + PASS + "/";
        // ".MP4" ends up as "mp4" in the URL: dot dropped, lowercased.
        bridge.playXtream("movie", "201", ".MP4", 0L);
        // Playback starts on the main thread, so its queue is run before the URL is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(panel.baseUrl() + "/movie" + account + "201.mp4", activity.playerManager.currentUrl);
        bridge.playCatchup("101", 1700000000L, 90);
        shadowOf(Looper.getMainLooper()).idle();
        // Formatted in the JVM's default zone, the same zone the expected catch-up path uses, with
        // 90 as the duration segment.
        String stamp = new SimpleDateFormat("yyyy-MM-dd:HH-mm", Locale.US).format(new Date(1700000000000L));
        assertEquals(panel.baseUrl() + "/timeshift" + account + "90/" + stamp + "/101.ts", activity.playerManager.currentUrl);

        // With the panel host outside the set domain, both play paths fail and report their own
        // message through onPlayerError.
        NetworkPolicy.setAllowedDomain("example.com");
        bridge.playXtream("live", "101", "ts", 0L);
        assertEquals("Stream bloqueado ou inválido.", await("onPlayerError").getString(1));
        bridge.playCatchup("101", 1700000000L, 90);
        assertEquals("Arquivo do canal indisponível.", await("onPlayerError").getString(1));
    }

    @Test
    public void parentalPinIsSetCheckedAndCleared() {
        // A PIN with a letter is refused and leaves no PIN set.
        assertFalse(bridge.setParentalPin("12a4"));
        assertFalse(bridge.hasParentalPin());
        assertTrue(bridge.setParentalPin("1234"));
        assertTrue(bridge.hasParentalPin());
        assertFalse(bridge.checkParentalPin("4321"));
        assertTrue(bridge.checkParentalPin("1234"));
        // Clearing needs the right PIN; a wrong one leaves the PIN in place.
        assertFalse(bridge.clearParentalPin("4321"));
        assertTrue(bridge.clearParentalPin("1234"));
        assertFalse(bridge.hasParentalPin());
    }

    @Test
    public void catalogRefreshIsScheduledAndCancelled() throws Exception {
        WorkManager work = WorkManager.getInstance(activity);
        bridge.scheduleCatalogRefresh(true);
        // The refresh runs as unique work named "catalog_refresh", so one entry is read back as
        // enqueued, then as cancelled.
        List<WorkInfo> infos = work.getWorkInfosForUniqueWork("catalog_refresh").get(10, TimeUnit.SECONDS);
        assertEquals(WorkInfo.State.ENQUEUED, infos.get(0).getState());
        bridge.scheduleCatalogRefresh(false);
        infos = work.getWorkInfosForUniqueWork("catalog_refresh").get(10, TimeUnit.SECONDS);
        assertEquals(WorkInfo.State.CANCELLED, infos.get(0).getState());
    }
}
