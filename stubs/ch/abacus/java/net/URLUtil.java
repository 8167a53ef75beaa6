// Stand-in for ch.abacus.java.net.URLUtil of the maker's general library (served by no registry).
package ch.abacus.java.net;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class URLUtil {
    /** A scheme (RFC 3986) of at least two chars, so "C:\x" has none. */
    private static final Pattern SCHEME = Pattern.compile("^([A-Za-z][A-Za-z0-9+.-]+):");

    private URLUtil() {
    }

    /** The lowercase scheme of url, e.g. "https" for "https://x"; defaultScheme when it has none. */
    public static String getScheme(String url, String defaultScheme) {
        Matcher m = url == null ? null : SCHEME.matcher(url);
        return m != null && m.find() ? m.group(1).toLowerCase() : defaultScheme;
    }
}
