/*
 * Checks NetworkPolicy.isAllowed on its own and after a domain is set. The domain is static state
 * shared by every test, so each test runs after a reset.
 */
package app.epg;

import static app.epg.NetworkPolicy.isAllowed;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NetworkPolicyTest {
    /**
     * Puts the domain back after each test so one set here can't restrict the next test or other
     * classes in the same run.
     */
    @After
    public void reset() {
        NetworkPolicy.setAllowedDomain("");
    }

    @Test
    public void onlyHttpUrlsWithAHostPass() {
        // Surrounding spaces and an explicit port are accepted, and the scheme is matched without
        // regard to case.
        assertTrue(isAllowed(" http://localhost:8080/x "));
        assertTrue(isAllowed("HTTPS://any.host/x"));
        assertFalse(isAllowed("ftp://localhost/x"));
        assertFalse(isAllowed("file:///sdcard/x.ts"));
        // A URL with no host, or no scheme at all, is refused even though it names an http
        // resource.
        assertFalse(isAllowed("http:///x"));
        assertFalse(isAllowed("localhost/x"));
    }

    @Test
    public void aSetDomainAllowsItAndItsSubdomainsOnly() {
        NetworkPolicy.setAllowedDomain("example.com");
        assertTrue(isAllowed("https://example.com/a"));
        assertTrue(isAllowed("http://cdn.Example.com:8080/a"));
        // The match works on whole labels: a host that merely ends in the same letters, or only
        // starts with the domain, is refused.
        assertFalse(isAllowed("https://badexample.com/a"));
        assertFalse(isAllowed("https://example.com.evil.net/a"));
        // Once a domain is set, every other host, local ones included, is refused.
        assertFalse(isAllowed("http://localhost/a"));
    }
}
