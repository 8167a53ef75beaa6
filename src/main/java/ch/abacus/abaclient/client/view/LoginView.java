/*
 * Opens an embedded-browser login window for a server URL and hands a downloaded file back to the
 * state engine. startLoginPage parses the URL, picks a browser data folder from the server URI,
 * creates the browser, may install a certificate callback, registers this view for downloads, and
 * then builds the window and loads the page on the Swing event thread. handleFile closes that
 * window and passes the file path to the StateEngine saved by startLoginPage, so startLoginPage
 * must run first.
 */
package ch.abacus.abaclient.client.view;

import ch.abacus.abaclient.client.StateEngine;
import ch.abacus.abaclient.client.lib.AbaClientFileManager;
import ch.abacus.abaclient.client.lib.GlobalAbaClient;
import ch.abacus.abaclient.launcher.TrustLevel;
import ch.abacus.abaclient.lib.DialogCenter;
import ch.abacus.abaclient.lib.nls.NlsMap;
import ch.abacus.abaclient.lib.view.AbstractBrowserView;
import ch.abacus.abaclient.lib.view.BrowserAbaLinkDownload;
import ch.abacus.abaclient.lib.view.IAbaLinkDownloadHandler;

import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.browser.callback.CertificateErrorCallback;
import com.teamdev.jxbrowser.view.swing.BrowserView;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.cert.X509Certificate;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.Nonnull;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

/**
 * Implements the JxBrowser-Login-Window
 */
public class LoginView extends AbstractBrowserView implements IAbaLinkDownloadHandler {

    private Browser mBrowser;
    private JFrame mBrowserFrame;
    /**
     * Set by startLoginPage and read by handleFile when a download arrives.
     */
    private StateEngine mStateEngine;

    private static final Logger LOG = Logger.getLogger(LoginView.class.getSimpleName());

    public LoginView(@Nonnull GlobalAbaClient globalAbaClient) {
        super(globalAbaClient);
    }

    public void startLoginPage(@Nonnull String abacusServerUrl, @Nonnull StateEngine stateEngine) {
        mStateEngine = stateEngine;

        final URL serverUrl;
        URI serverURI;
        try {
            serverUrl = new URL(abacusServerUrl);
            // A string that fails either conversion ends the method after the error dialog, before
            // any browser or window exists.
            serverURI = serverUrl.toURI();
        } catch (MalformedURLException | URISyntaxException e) {
            LOG.log(Level.SEVERE, "Invalid URL-Format: " + abacusServerUrl, e);
            DialogCenter.showExceptionDialog(e, NlsMap.getNlsText("UNGUELTIGES_URL_FORMAT_1", new String[]{abacusServerUrl}));
            return;
        }

        // The data folder is derived from the server URI, not from a fixed path.
        final String dataDir = AbaClientFileManager.browserDataFolder(serverURI).getAbsolutePath();
        LOG.log(Level.INFO, "initBrowser " + dataDir);

        try {
            mBrowser = initBrowser(dataDir);

            // Accept a self-signed certificate in G4 mode or when self-signed certificates are allowed by the settings
            if (AbaClientFileManager.isAbacusG4Mode() || !mGlobalBase.getAbaClientSettings().isNotAllowSelfSignCertJx()) {
                mBrowser.set(CertificateErrorCallback.class,
                        (params, action) -> {
                            // Only certificates that pass the self-signed check are allowed; for
                            // any other certificate error this callback makes no decision.
                            if (TrustLevel.SelfSignedTrustManager.isSelfSigned(new X509Certificate[]{params.certificate()})) {
                                action.allow();
                            }
                        });
            }
        } catch (Exception e) {
            LOG.log(Level.SEVERE, "", e);
            DialogCenter.showExceptionDialog(e, "");
        }
        BrowserAbaLinkDownload.addDownloadListener(mBrowser, this);

        // The window is built and the page loaded later on the event dispatch thread, so this
        // method returns before the window exists.
        SwingUtilities.invokeLater(() -> {
            BrowserView browserView = BrowserView.newInstance(mBrowser);
            try {
                final String title;
                if (AbaClientFileManager.isAbacusG4Mode()) {
                    // For the host srv1 the title is "Abamenu srv1" in G4 mode, otherwise
                    // "AbaClient srv1".
                    title = "Abamenu " + serverUrl.getHost();
                } else {
                    title = "AbaClient " + serverUrl.getHost();
                }
                mBrowserFrame = createAndShowBrowserFrame(browserView, title, 1200, 800, true);
                showUrl(mBrowser, abacusServerUrl, browserView);
            } catch (Exception e) {
                LOG.log(Level.SEVERE, "", e);
                DialogCenter.showExceptionDialog(e, "");
            }
        });
    }

    private void disposeBrowserView() {
        mBrowserFrame.dispose();
    }

    @Override
    public void handleFile(File tmpFile) {
        // Disposal is queued on the event thread, while the state engine gets the file path on the
        // calling thread at once.
        SwingUtilities.invokeLater(this::disposeBrowserView);
        mStateEngine.handleFile(tmpFile.getAbsolutePath());
    }
}
