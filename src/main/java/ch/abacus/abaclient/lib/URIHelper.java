/*
 * Turns a start link into the address that the start request goes to.
 */
package ch.abacus.abaclient.lib;

import java.net.URI;
import java.net.URISyntaxException;

import javax.annotation.Nonnull;

public final class URIHelper {

    private URIHelper() {
    }

    /**
     * The address that the GET asks for: the link itself, a link without path goes to /abastart.
     */
    public static URI createAbastartURL(@Nonnull URI uri) throws URISyntaxException {
        String path = uri.getPath();
        // Scheme, authority, query and fragment stay as they are. Only an empty path or a lone
        // slash is replaced by /abastart.
        if (path == null || path.isEmpty() || path.equals("/")) {
            return new URI(uri.getScheme(), uri.getAuthority(), "/abastart", uri.getQuery(), uri.getFragment());
        }
        return uri;
    }
}
