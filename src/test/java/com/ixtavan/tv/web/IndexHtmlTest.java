/*
 * Checks that the page's code and the Java code agree. Every callback name the Java sources pass
 * to dispatch must be defined in index.html, and the page must define IxtavanNative with two
 * handler members. Paths are relative, so the test must run from the module directory.
 */
package com.ixtavan.tv.web;

import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.Test;

public class IndexHtmlTest {

    @Test
    public void thePageDefinesEveryCallbackTheAppDispatches() throws Exception {
        Set<String> names = new TreeSet<>();
        // Catches a literal first argument, such as dispatch("onRemotePaired", ...), which gives
        // onRemotePaired. Names held in variables are not found.
        Pattern call = Pattern.compile("dispatch\\(\\s*\"(\\w+)\"");
        try (Stream<Path> files = Files.walk(Path.of("src/main/java"))) {
            for (Path f : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                Matcher m = call.matcher(Files.readString(f));
                while (m.find()) names.add(m.group(1));
            }
        }
        // Requiring at least ten names makes a scan that finds nothing fail, instead of passing
        // with nothing to check. The message lists what was found.
        assertTrue(names.toString(), names.size() >= 10);
        String page = Files.readString(Path.of("src/main/assets/index.html"));
        for (String name : names) {
            // A name counts as defined when it appears as "function name(" or "window.name =".
            assertTrue(name, Pattern.compile("function\\s+" + name + "\\s*\\(|window\\." + name + "\\s*=").matcher(page).find());
        }
        // These patterns are searched anywhere in the page, not only inside the IxtavanNative
        // object.
        for (String member : new String[] {"window\\.IxtavanNative\\s*=", "onBackPressed\\s*:\\s*function", "onPlayerClosed\\s*:\\s*function"}) {
            assertTrue(member, Pattern.compile(member).matcher(page).find());
        }
    }
}
