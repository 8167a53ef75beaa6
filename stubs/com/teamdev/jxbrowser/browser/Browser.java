// Stand-in for the embedded browser engine's browser. It renders nothing: it loads an address over
// HTTP(S) on a thread of its own, follows redirects, keeps the cookies of this browser (in memory),
// hands an answer sent as attachment to its DownloadCallback and shows any other answer as text in
// its BrowserView. A server certificate that fails the default check is accepted for this
// browser's connections only when its CertificateErrorCallback allows it; otherwise the load fails.
package com.teamdev.jxbrowser.browser;

import com.teamdev.jxbrowser.browser.callback.CertificateErrorCallback;
import com.teamdev.jxbrowser.browser.callback.DownloadCallback;

import java.io.IOException;
import java.io.InputStream;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nullable;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public final class Browser {

    private static final Logger LOG = Logger.getLogger(Browser.class.getSimpleName());

    private static final int MAX_REDIRECTS = 20;
    private static final Pattern FILE_NAME = Pattern.compile("filename\\s*=\\s*\"?([^\";]+)\"?", Pattern.CASE_INSENSITIVE);
    private static final Pattern CHARSET = Pattern.compile("charset\\s*=\\s*\"?([^\";\\s]+)", Pattern.CASE_INSENSITIVE);

    private final Map<Class<?>, Object> mCallbacks = new ConcurrentHashMap<>();
    private final CookieManager mCookies = new CookieManager();
    private final Set<X509Certificate> mAllowedCertificates = ConcurrentHashMap.newKeySet();
    @Nullable
    private volatile Consumer<String> mPageListener;

    private Browser() {
    }

    /**
     * A new browser whose profile folder (created when missing) is the given one.
     */
    public static Browser newInstance(Path userDataDir) throws IOException {
        Files.createDirectories(userDataDir);
        return new Browser();
    }

    public <T> void set(Class<T> callbackType, T callback) {
        mCallbacks.put(callbackType, callbackType.cast(callback));
    }

    /**
     * Who is shown the text of every page this browser loads (its view).
     */
    public void setPageListener(@Nullable Consumer<String> pageListener) {
        mPageListener = pageListener;
    }

    /**
     * Starts loading the address on a new thread and returns at once.
     */
    public void loadUrl(String url) {
        new Thread(() -> load(url), "Browser-load").start();
    }

    private void load(String address) {
        try {
            URL url = URI.create(address).toURL();
            for (int hop = 0; hop <= MAX_REDIRECTS; hop++) {
                X509Certificate[] rejected = new X509Certificate[1];
                HttpURLConnection con = open(url, rejected);
                int code;
                try {
                    code = con.getResponseCode();
                } catch (IOException e) {
                    con.disconnect();
                    if (rejected[0] != null && allowedByCallback(url, rejected[0])) {
                        mAllowedCertificates.add(rejected[0]);
                        continue;
                    }
                    throw e;
                }
                mCookies.put(url.toURI(), con.getHeaderFields());
                String location = con.getHeaderField("Location");
                if (code / 100 == 3 && location != null) {
                    con.disconnect();
                    url = url.toURI().resolve(location).toURL();
                    continue;
                }
                answer(con, code, url);
                return;
            }
            throw new IOException("Too many redirects");
        } catch (IOException | URISyntaxException | RuntimeException e) {
            LOG.log(Level.WARNING, "Loading failed: " + address, e);
            showPage(address + "\n\n" + e);
        }
    }

    private HttpURLConnection open(URL url, X509Certificate[] rejected) throws IOException, URISyntaxException {
        HttpURLConnection con = (HttpURLConnection) url.openConnection();
        con.setInstanceFollowRedirects(false);
        List<String> cookies = mCookies.get(url.toURI(), Map.of()).getOrDefault("Cookie", List.of());
        if (!cookies.isEmpty()) {
            con.setRequestProperty("Cookie", String.join("; ", cookies));
        }
        if (con instanceof HttpsURLConnection https) {
            https.setSSLSocketFactory(socketFactory(rejected));
            // called only when the certificate does not name the host
            https.setHostnameVerifier((host, session) -> {
                try {
                    X509Certificate peer = (X509Certificate) session.getPeerCertificates()[0];
                    if (mAllowedCertificates.contains(peer)) {
                        return true;
                    }
                    rejected[0] = peer;
                } catch (SSLPeerUnverifiedException e) {
                    LOG.log(Level.WARNING, "", e);
                }
                return false;
            });
        }
        return con;
    }

    /**
     * The default trust of the JDK, plus the certificates allowed for this browser. A server
     * certificate that fails is put into rejected.
     */
    private SSLSocketFactory socketFactory(X509Certificate[] rejected) throws IOException {
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init((KeyStore) null);
            X509TrustManager defaultTrust = (X509TrustManager) factory.getTrustManagers()[0];
            X509TrustManager trust = new X509TrustManager() {
                @Override
                public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                    defaultTrust.checkClientTrusted(chain, authType);
                }

                @Override
                public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                    if (!mAllowedCertificates.contains(chain[0])) {
                        try {
                            defaultTrust.checkServerTrusted(chain, authType);
                        } catch (CertificateException e) {
                            rejected[0] = chain[0];
                            throw e;
                        }
                    }
                }

                @Override
                public X509Certificate[] getAcceptedIssuers() {
                    return defaultTrust.getAcceptedIssuers();
                }
            };
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, new TrustManager[] { trust }, null);
            return context.getSocketFactory();
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    private boolean allowedByCallback(URL url, X509Certificate certificate) {
        CertificateErrorCallback callback = (CertificateErrorCallback) mCallbacks.get(CertificateErrorCallback.class);
        if (callback == null) {
            return false;
        }
        CertificateErrorCallback.Action action = new CertificateErrorCallback.Action();
        callback.on(new CertificateErrorCallback.Params(url.toString(), certificate), action);
        LOG.log(Level.INFO, "Certificate of " + url + (action.isAllowed() ? " allowed" : " refused"));
        return action.isAllowed();
    }

    /**
     * An attachment goes to the download callback, any other answer is shown as text.
     */
    private void answer(HttpURLConnection con, int code, URL url) throws IOException {
        String disposition = con.getHeaderField("Content-Disposition");
        InputStream body = code >= 400 ? con.getErrorStream() : con.getInputStream();
        try (InputStream in = body != null ? body : InputStream.nullInputStream()) {
            if (disposition != null && disposition.trim().toLowerCase().startsWith("attachment")) {
                DownloadCallback callback = (DownloadCallback) mCallbacks.get(DownloadCallback.class);
                if (callback == null) {
                    LOG.log(Level.WARNING, "Download dropped, no download callback: " + url);
                } else {
                    callback.onDownload(suggestedFileName(disposition, url), in);
                }
            } else {
                Matcher charset = CHARSET.matcher(String.valueOf(con.getContentType()));
                showPage(new String(in.readAllBytes(), charset.find() ? Charset.forName(charset.group(1)) : StandardCharsets.UTF_8));
            }
        } finally {
            con.disconnect();
        }
    }

    private static String suggestedFileName(String disposition, URL url) {
        Matcher name = FILE_NAME.matcher(disposition);
        if (name.find()) {
            return name.group(1).trim();
        }
        String path = url.getPath();
        String last = path.substring(path.lastIndexOf('/') + 1);
        return last.isEmpty() ? "download" : last;
    }

    private void showPage(String text) {
        Consumer<String> pageListener = mPageListener;
        if (pageListener != null) {
            pageListener.accept(text);
        }
    }
}
