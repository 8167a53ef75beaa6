// Stand-in for ch.abacus.java.net.Cookie of the maker's general library (served by no registry):
// a cookie's name and value, read by Gson from {"name":"X","value":"Y"}.
package ch.abacus.java.net;

import java.util.Collection;
import java.util.stream.Collectors;

public class Cookie {
    private final String name;
    private final String value;

    public Cookie(String name, String value) {
        this.name = name;
        this.value = value;
    }

    /** The value of a Cookie request header, e.g. "a=1; b=2". */
    public static String formatCookies(Collection<Cookie> cookies) {
        return cookies.stream().map(c -> c.name + "=" + c.value).collect(Collectors.joining("; "));
    }
}
