/*
 * Checks XtreamSession directly against a local panel: the messages login gives for a blank
 * server, blank password, a disallowed host and an unreachable panel, and how callAction behaves
 * with no session. It also checks that credentials left in the older preferences file move into
 * SessionStore when a session object is built, and are dropped once the panel rejects them.
 */
package app.epg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import java.nio.file.Path;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import panel.XtreamPanel;

@RunWith(RobolectricTestRunner.class)
public class XtreamSessionTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private XtreamPanel panel;

    @Before
    public void setUp() throws Exception {
        panel = XtreamPanel.start(0, Path.of("stubs/panel/panel-data.txt"));
    }

    @After
    public void tearDown() {
        NetworkPolicy.setAllowedDomain("");
        panel.stop();
    }

    /**
     * Returns the message of the RuntimeException that login throws; the test fails if none is
     * thrown.
     */
    private String loginError(String server, String user, String password) {
        return assertThrows(RuntimeException.class,
                () -> new XtreamSession(context).login(server, user, password)).getMessage();
    }

    @Test
    public void loginRefusesABadServerOrAccount() {
        assertEquals("Endereço do servidor inválido.", loginError(" ", "ixtavan", "tv-demo-2468"));
        // A password of spaces counts as missing.
        assertEquals("Informe usuário e senha.", loginError(panel.baseUrl(), "ixtavan", " "));
        NetworkPolicy.setAllowedDomain("example.com");
        // The refusal names the allowed domain so the user knows which server to use.
        assertEquals("Servidor não permitido. Use example.com.", loginError(panel.baseUrl(), "ixtavan", "tv-demo-2468"));
        NetworkPolicy.setAllowedDomain("");
        String base = panel.baseUrl();
        // Stopping the panel first makes the same address unreachable, giving the connection
        // message.
        panel.stop();
        assertEquals("Não foi possível conectar ao painel. Verifique a internet.", loginError(base, "ixtavan", "tv-demo-2468"));
    }

    @Test
    public void callActionNeedsALiveSession() {
        // With no stored credentials callAction throws IllegalStateException instead of contacting
        // the panel.
        XtreamSession none = new XtreamSession(context);
        assertEquals("Sessão expirada. Entre novamente.",
                assertThrows(IllegalStateException.class, () -> none.callAction("get_series", Map.of())).getMessage());

        // Legacy credentials are moved into the store; the panel then refuses the old password.
        SharedPreferences legacy = context.getSharedPreferences("xtream_session", Context.MODE_PRIVATE);
        legacy.edit().putString("server", panel.baseUrl()).putString("username", "ixtavan")
                .putString("password", "old").apply();
        // Building the session does the move: the server lands in SessionStore and the legacy file
        // is left empty.
        XtreamSession migrated = new XtreamSession(context);
        assertEquals(panel.baseUrl(), new SessionStore(context).get("server"));
        assertTrue(legacy.getAll().isEmpty());
        // A blank action is rejected with IllegalArgumentException before the panel is contacted.
        assertEquals("Ação obrigatória.",
                assertThrows(IllegalArgumentException.class, () -> migrated.callAction(" ", Map.of())).getMessage());
        // The panel refuses "old", so the call ends as an expired session and the credentials are
        // dropped, also for a fresh session object.
        assertEquals("Sessão expirada. Entre novamente.",
                assertThrows(IllegalStateException.class, () -> migrated.callAction("get_series", Map.of())).getMessage());
        assertNull(migrated.getCreds());
        assertNull(new XtreamSession(context).getCreds());
    }
}
