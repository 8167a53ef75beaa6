// Stand-in for the maker's container of an .abalink file (its JSON: the link and the cookies to
// send with it). Written from its callers (StateEngine, STRGsonFactory).
package ch.abacus.atk.start;

import ch.abacus.java.net.Cookie;

import java.util.List;

import javax.annotation.Nonnull;

public class STRLinkFileContainer {

    private final String mLink;
    private final List<Cookie> mAdditionalAuthCookies;

    public STRLinkFileContainer(String link, List<Cookie> additionalAuthCookies) {
        mLink = link;
        mAdditionalAuthCookies = additionalAuthCookies;
    }

    public String link() {
        return mLink;
    }

    /** @return the cookies of the file, empty when it has none */
    @Nonnull
    public List<Cookie> getAdditionalAuthCookies() {
        return mAdditionalAuthCookies == null ? List.of() : mAdditionalAuthCookies;
    }
}
