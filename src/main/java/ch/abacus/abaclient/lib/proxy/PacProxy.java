/*
 * Holds only the address of a proxy auto-config file, which getURL returns unchanged.
 */
package ch.abacus.abaclient.lib.proxy;

/**
 * A proxy given by the URL of a proxy auto-config file.
 */
public class PacProxy extends AbstractProxy {

    private final String mURL;

    public PacProxy(String url) {
        mURL = url;
    }

    public String getURL() {
        return mURL;
    }
}
