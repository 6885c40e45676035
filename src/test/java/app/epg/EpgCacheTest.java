/*
 * Checks two static helpers of EpgCache: turning guide time stamps into epoch seconds, with null
 * for text it can't read, and reducing names to a plain lowercase form.
 */
package app.epg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class EpgCacheTest {
    private static final long AT = 1709670600L; // 2024-03-05 20:30:00 UTC

    @Test
    public void parseXmltvTimeReadsXmltvAndXtreamFormsAsEpochSeconds() {
        assertEquals(Long.valueOf(AT), EpgCache.parseXmltvTime("20240305203000"));
        // +0100 means local time runs one hour ahead of UTC, so 3600 s are subtracted; -0330 adds
        // 3·3600+1800 = 12600 s, and the leading space is accepted.
        assertEquals(Long.valueOf(AT - 3600), EpgCache.parseXmltvTime("20240305203000 +0100"));
        assertEquals(Long.valueOf(AT + 3 * 3600 + 1800), EpgCache.parseXmltvTime(" 20240305203000 -0330"));
        assertEquals(Long.valueOf(AT), EpgCache.parseXmltvTime("2024-03-05 20:30:00"));
        // Month 13, a date with no time, plain text and null each give null instead of a guessed
        // time.
        assertNull(EpgCache.parseXmltvTime("20241305203000"));
        assertNull(EpgCache.parseXmltvTime("2024-03-05"));
        assertNull(EpgCache.parseXmltvTime("amanhã"));
        assertNull(EpgCache.parseXmltvTime(null));
    }

    @Test
    public void normalizeNameDropsCaseAccentsAndSymbols() {
        assertEquals("canalnoticias24h", EpgCache.normalizeName("Canal Notícias 24h"));
        // Trimming, case, the hyphen, the double space and the "!" all vanish, so differently
        // typed names come out equal.
        assertEquals("esportetotalhd", EpgCache.normalizeName(" ESPORTE-Total  HD! "));
    }
}
