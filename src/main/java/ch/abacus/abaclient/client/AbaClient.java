/*
 * Decides from the command-line arguments what the client does at startup. Global setup and file
 * cleanup run first, then the JNLP starter gets the first chance to handle the arguments. With no
 * arguments a Swing settings frame is shown. A .abalink file or a URL with a scheme is handed to a
 * StateEngine, and anything else is logged and closed. Every exit path goes through
 * closeAbaClient, which may run the auto-update check before it saves the settings and ends the
 * JVM.
 */
package ch.abacus.abaclient.client;

import ch.abacus.abaclient.client.jnlp.JnlpStarter;
import ch.abacus.abaclient.client.lib.AbaClientFileManager;
import ch.abacus.abaclient.client.lib.GlobalAbaClient;
import ch.abacus.abaclient.launcher.SimpleLogger;
import ch.abacus.abaclient.lib.DialogCenter;
import ch.abacus.abaclient.lib.InitHelper;
import ch.abacus.abaclient.lib.ViewHelper;
import ch.abacus.abaclient.lib.clean.FileCleaner;
import ch.abacus.abaclient.lib.nls.NlsMap;
import ch.abacus.abaclient.lib.ui.SettingsPanel;
import ch.abacus.abaclient.lib.update.AbaClientUpdater;
import ch.abacus.abaclient.lib.view.ViewTools;
import ch.abacus.java.FileUtil;
import ch.abacus.java.StringUtil;
import ch.abacus.java.net.URLUtil;

import java.awt.Dimension;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

/**
 * The main entry point for the AbaClient.
 */
public class AbaClient {
    private final static Logger LOG = Logger.getLogger(AbaClient.class.getSimpleName());

    /**
     * param args String array of filename and other parameters: 1.) Without parameter: Show config frame 2.) With an
     * .abalink file: Execute this file 3.) With a second parameter .abamenu: Execute the file using the internal
     * browser 4.) With a URL: Open this link
     */
    public static void main(String[] args) {
        SimpleLogger.logMainEnter("AbaClient", args);
        var globalAbaClient = GlobalAbaClient.getInstance();
        // initialize all necessary static stuff and necessary system properties
        InitHelper.init(globalAbaClient);

        // check for cleanup necessity and do it if necessary
        FileCleaner.doClean(globalAbaClient);

        // A true result means JnlpStarter has already handled the arguments, so main stops here.
        if (JnlpStarter.start(args)) return;

        if (args.length < 1) {
            showConfigFrame(globalAbaClient);
        } else {
            var arg0 = args[0];
            var fileExtension = FileUtil.getExtensionFromName(arg0);
            if (fileExtension.equalsIgnoreCase("abalink")) {
                var stateEngine = new StateEngine(globalAbaClient);
                // The second argument is compared case-insensitively, so ".ABAMENU" also selects
                // the internal browser; the flag is set before initWithFile runs.
                var isAbacusG4 = args.length >= 2 && StringUtil.equalsIgnoreCase(args[1], ".abamenu");
                if (isAbacusG4) {
                    stateEngine.setUseInternalBrowser();
                }
                stateEngine.initWithFile(arg0);
            } else if (fileExtension.equalsIgnoreCase("jnlp")) {
                // A .jnlp file that JnlpStarter did not take is reported to the user as an unknown
                // file extension.
                DialogCenter.showExceptionDialog(NlsMap.getNlsText("UNBEKANNTE_DATEIENDUNG"));
            } else if (!URLUtil.getScheme(arg0, "").isEmpty()) {
                var stateEngine = new StateEngine(globalAbaClient);
                stateEngine.openLink(arg0);
            } else {
                LOG.log(Level.WARNING, "Unknown startparameter =" + arg0);
                // An unrecognised argument still exits through closeAbaClient, so an auto-update
                // check can run before exit.
                closeAbaClient(globalAbaClient);
            }
        }
    }

    /**
     * Show the config frame. This is only shown when no config parameter was used.
     */
    private static void showConfigFrame(@Nonnull GlobalAbaClient globalAbaClient) {

        // The frame is built on the Swing event thread, and main returns right after scheduling
        // it.
        SwingUtilities.invokeLater(() -> {
            var frame = new JFrame("AbaClient");
            // The first callback closes the client. The second starts a manual update check that
            // reports "no update" and does not close.
            var settingsPanel = new SettingsPanel(globalAbaClient, () -> closeAbaClient(globalAbaClient), () -> checkForUpdate(globalAbaClient, AbaClient::informNoUpdateAvaible, false), false);
            frame.setContentPane(settingsPanel);
            // The window's close button does not dispose the frame; windowClosing below routes it
            // to settingsPanel.cancelAction instead.
            frame.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
            frame.addWindowListener(new WindowAdapter() {
                @Override
                public void windowClosing(WindowEvent windowEvent) {
                    settingsPanel.cancelAction();
                }
            });

            frame.setMinimumSize(new Dimension(450, 250));
            // Centering uses the panel's preferred size, which is read before pack() sets the
            // final frame size.
            ViewTools.moveFrameToMiddle(frame, settingsPanel.getPreferredSize());
            ViewHelper.setIconToFrame(frame);
            frame.pack();
            frame.setVisible(true);

        });
    }

    public static void closeAbaClient(GlobalAbaClient globalAbaClient) {
        // The update check runs only outside G4 mode and only when auto-update is on. Otherwise
        // settings are saved and the process exits at once.
        if (!AbaClientFileManager.isAbacusG4Mode() && globalAbaClient.getAbaClientSettings().isAutoUpdate()) {
            checkForUpdate(globalAbaClient, null, true);
        } else {
            doCloseAbaClient(globalAbaClient);
        }
    }

    private static void doCloseAbaClient(GlobalAbaClient globalAbaClient) {
        // Settings must be saved first, because System.exit ends the JVM right after.
        globalAbaClient.saveAbaClientSettings();
        System.exit(0);
    }

    /**
     * A null noUpdateInfo marks the close path. startUpdateProcess gets true only for a manual
     * check, and the updater uses doCloseAbaClient as its exit action.
     */
    private static void checkForUpdate(GlobalAbaClient globalAbaClient, @Nullable Runnable noUpdateInfo, boolean closeAbaClient) {
        var abaClientUpdater = new AbaClientUpdater(globalAbaClient, () -> doCloseAbaClient(globalAbaClient), noUpdateInfo, closeAbaClient);
        abaClientUpdater.startUpdateProcess(noUpdateInfo != null);
    }

    private static void informNoUpdateAvaible() {
        AbaClientUpdater.showNoUpdatesAvaible();
    }

}
