// Stand-in for the embedded browser engine's callback on a server certificate that fails the
// default check. Written from its caller, a login window that accepts such certificates.
package com.teamdev.jxbrowser.browser.callback;

import java.security.cert.X509Certificate;

@FunctionalInterface
public interface CertificateErrorCallback {

    /**
     * Called on the loading thread. The certificate is accepted for the browser's connections when
     * the callback has called {@link Action#allow()} by the time it returns; otherwise the load fails.
     */
    void on(Params params, Action action);

    /** The address being loaded and the server certificate that failed the check. */
    record Params(String url, X509Certificate certificate) {
    }

    final class Action {

        private boolean mAllowed;

        public void allow() {
            mAllowed = true;
        }

        public boolean isAllowed() {
            return mAllowed;
        }
    }
}
