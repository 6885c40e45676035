/*
 * Checks two sort-key helpers: normalize reduces text to lowercase unaccented letters and digits,
 * and releaseYear prefers the date's year, falling back to a trailing parenthesised year in the
 * name, or 0 when there is neither.
 */
package app.text;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SortKeysTest {
    @Test
    public void normalizeKeepsOnlyUnaccentedLowercaseLettersAndDigits() {
        assertEquals("acaoreacao2", SortKeys.normalize("Ação & Reação 2!"));
        assertEquals("", SortKeys.normalize(" -- "));
    }

    @Test
    public void releaseYearPrefersTheDateThenTheNameYear() {
        assertEquals(2021, SortKeys.releaseYear("Vento Norte (2019)", "2021-05-01"));
        assertEquals(2019, SortKeys.releaseYear("Vento Norte (2019)", ""));
        assertEquals(2019, SortKeys.releaseYear("Vento Norte (2019) ", "1900-01-01"));
        assertEquals(0, SortKeys.releaseYear("Vento Norte", "n/d"));
        assertEquals(0, SortKeys.releaseYear("Vento (2019) Norte", ""));
    }
}
