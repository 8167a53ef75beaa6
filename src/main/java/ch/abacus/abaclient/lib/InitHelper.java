/*
 * Applies the proxy from the settings to the whole JVM at start, through system properties and the
 * default Authenticator. PAC and no proxy set nothing here.
 */
package ch.abacus.abaclient.lib;

import ch.abacus.abaclient.lib.proxy.AbstractProxy;
import ch.abacus.abaclient.lib.proxy.ManualProxy;
import ch.abacus.abaclient.lib.proxy.SystemProxy;
import ch.abacus.java.StringUtil;

import java.net.Authenticator;
import java.net.PasswordAuthentication;

import javax.annotation.Nonnull;

public final class InitHelper {

    private InitHelper() {
    }

    /**
     * Loads the settings and applies their proxy to this process.
     */
    public static void init(@Nonnull GlobalBase globalBase) {
        globalBase.getAbaClientSettings();
        AbstractProxy proxy = globalBase.getProxy();
        if (proxy instanceof ManualProxy manualProxy) {
            // Both schemes get the same host and port. The JDK also uses http.nonProxyHosts for
            // https, so one property covers both.
            for (String scheme : new String[]{"http", "https"}) {
                System.setProperty(scheme + ".proxyHost", manualProxy.getServer());
                System.setProperty(scheme + ".proxyPort", String.valueOf(manualProxy.getPort()));
            }
            if (!manualProxy.nonProxyHosts().isEmpty()) {
                System.setProperty("http.nonProxyHosts", manualProxy.nonProxyHosts());
            }
            if (StringUtil.isNotEmpty(manualProxy.getUser())) {
                // The JDK disables Basic authentication for tunnelled HTTPS proxy connections by
                // default; an empty list enables it.
                System.setProperty("jdk.http.auth.tunneling.disabledSchemes", "");
                Authenticator.setDefault(new Authenticator() {
                    @Override
                    protected PasswordAuthentication getPasswordAuthentication() {
                        if (getRequestorType() != RequestorType.PROXY) {
                            return null;
                        }
                        // Only proxy requests get the credentials, and the password is decrypted
                        // on each request.
                        return new PasswordAuthentication(manualProxy.getUser(), manualProxy.getDecryptedPassword().toCharArray());
                    }
                });
            }
        } else if (proxy instanceof SystemProxy) {
            System.setProperty("java.net.useSystemProxies", "true");
        }
    }
}
