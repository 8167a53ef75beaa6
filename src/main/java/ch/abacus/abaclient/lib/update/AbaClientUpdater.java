/*
 * Checks for a newer client version once per call to startUpdateProcess. The update address comes
 * from the settings and is read as a properties file. Its "version" is compared with the running
 * version, and if it is newer the user is asked whether to open the "download" address. Every
 * outcome, including failure, ends in the finally block, which runs the close callback when
 * closeAbaClient was set.
 */
package ch.abacus.abaclient.lib.update;

import ch.abacus.abaclient.client.lib.GlobalAbaClient;
import ch.abacus.abaclient.lib.DialogCenter;
import ch.abacus.abaclient.lib.nls.NlsMap;
import ch.abacus.java.StringUtil;
import ch.abacus.java.Version;

import java.awt.Desktop;
import java.awt.GraphicsEnvironment;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URLConnection;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.swing.JOptionPane;

/**
 * Looks for a newer version of the AbaClient. The update address of the settings names a version file
 * (properties "version" and "download", over http(s) or file). A newer version is offered and its download
 * address opened in the desktop browser. Runs on the calling thread.
 */
public class AbaClientUpdater {

    private static final Logger LOG = Logger.getLogger(AbaClientUpdater.class.getSimpleName());
    private static final int TIMEOUT_MS = 5000;

    private final GlobalAbaClient mGlobalAbaClient;
    private final Runnable mDoClose;
    @Nullable
    private final Runnable mNoUpdateInfo;
    private final boolean mCloseAbaClient;

    public AbaClientUpdater(@Nonnull GlobalAbaClient globalAbaClient, @Nonnull Runnable doClose, @Nullable Runnable noUpdateInfo, boolean closeAbaClient) {
        mGlobalAbaClient = globalAbaClient;
        mDoClose = doClose;
        mNoUpdateInfo = noUpdateInfo;
        mCloseAbaClient = closeAbaClient;
    }

    /**
     * @param manual started by the user: a failed check is shown, not only logged
     */
    public void startUpdateProcess(boolean manual) {
        try {
            String updateUrl = mGlobalAbaClient.getAbaClientSettings().getUpdateUrl();
            // An empty update address skips the network entirely and goes down the same path as
            // "no update available".
            Properties versionFile = StringUtil.isEmpty(updateUrl) ? null : readVersionFile(updateUrl);
            Version current = mGlobalAbaClient.getVersionsInfo().versionsNr();
            // Only a strictly newer version is offered; an equal or older one, or an unparsable
            // one that throws, is not.
            if (versionFile != null && Version.parse(versionFile.getProperty("version")).compareTo(current) > 0) {
                offerUpdate(versionFile.getProperty("version"), versionFile.getProperty("download"));
            } else {
                LOG.log(Level.INFO, "No update available, current version " + current.getText());
                if (mNoUpdateInfo != null) {
                    mNoUpdateInfo.run();
                }
            }
        } catch (Exception e) {
            LOG.log(Level.SEVERE, "Update check failed", e);
            if (manual) {
                DialogCenter.showExceptionDialog(e, NlsMap.getNlsText("DIE_SUCHE_NACH_UPDATES_IST_FEHLGESCHLAGEN"));
            }
        } finally {
            // Runs after success and after failure alike; when the offer dialog was shown, it has
            // already been answered, because the dialog is modal.
            if (mCloseAbaClient) {
                mDoClose.run();
            }
        }
    }

    public static void showNoUpdatesAvaible() {
        LOG.log(Level.INFO, "No updates available");
        // In headless runs the message is only logged.
        if (!GraphicsEnvironment.isHeadless()) {
            JOptionPane.showMessageDialog(null, NlsMap.getNlsText("ES_SIND_KEINE_UPDATES_VERFUEGBAR"), "AbaClient", JOptionPane.INFORMATION_MESSAGE);
        }
    }

    private static Properties readVersionFile(String updateUrl) throws IOException {
        // URI.create throws IllegalArgumentException for a malformed address, which the caller's
        // catch reports like an I/O failure.
        URLConnection connection = URI.create(updateUrl).toURL().openConnection();
        // Separate limits of 5 s for connecting and for each read, so an unreachable server cannot
        // block the calling thread indefinitely.
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        Properties versionFile = new Properties();
        try (InputStream in = connection.getInputStream()) {
            // Properties.load(InputStream) reads the file as ISO-8859-1.
            versionFile.load(in);
        }
        // A file without either key counts as a failure rather than "no update".
        if (StringUtil.isEmpty(versionFile.getProperty("version")) || StringUtil.isEmpty(versionFile.getProperty("download"))) {
            throw new IOException("Version file without version or download: " + updateUrl);
        }
        return versionFile;
    }

    private static void offerUpdate(String version, String download) throws IOException {
        LOG.log(Level.INFO, "Update available: version " + version + " at " + download);
        // Headless runs cannot ask, so an available update is only logged.
        if (GraphicsEnvironment.isHeadless()) {
            return;
        }
        int answer = JOptionPane.showConfirmDialog(null, NlsMap.getNlsText("NEUE_VERSION_VERFUEGBAR_1", version), NlsMap.getNlsText("FRAGE"),
                JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
        if (answer == JOptionPane.YES_OPTION) {
            // Only a Yes answer opens the address; the client itself is not changed here.
            Desktop.getDesktop().browse(URI.create(download));
        }
    }
}
