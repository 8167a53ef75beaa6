/*
 * Drives the settings panel without a screen: edit walks the panel's component tree, finds
 * controls by their localized text, types into them and presses a button, and the test reads the
 * result from the shared settings of the GlobalAbaClient singleton. check points the update URL at
 * a generated version file or at a refused port, and records which updater callbacks ran and in
 * what order. The last test runs the whole client through Harness instead.
 */
package ch.abacus.abaclient.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.abacus.abaclient.Harness;
import ch.abacus.abaclient.client.lib.GlobalAbaClient;
import ch.abacus.abaclient.lib.AbaClientSettings;
import ch.abacus.abaclient.lib.nls.NlsMap;
import ch.abacus.abaclient.lib.ui.SettingsPanel;
import ch.abacus.abaclient.lib.update.AbaClientUpdater;

import java.awt.Component;
import java.awt.Container;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JSpinner;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The settings window's panel and the update check, joined as AbaClient joins them (headless: offers are only logged).
 */
class SettingsWindowAndUpdateTest {

    /**
     * Shared by every test in the JVM, so the whitelist and the update URL stay set between tests;
     * each test sets whatever it asserts.
     */
    private static final GlobalAbaClient GLOBAL = GlobalAbaClient.getInstance();
    private static final AbaClientSettings SETTINGS = GLOBAL.getAbaClientSettings();

    @Test
    void okWritesTheEditsCancelLeavesThemAndTheUpdateButtonChecks() {
        SETTINGS.getWhiteList().clear();
        SETTINGS.addWhiteList("https://a.example");
        SETTINGS.addWhiteList("https://b.example");
        SETTINGS.setShowJavaConsole(false);
        SETTINGS.setProxyNonProxyHosts("");
        SETTINGS.setDaysToKeepJarFiles(30);
        AtomicInteger closed = new AtomicInteger();
        AtomicInteger checks = new AtomicInteger();

        // Cancel after the full set of edits: nothing reaches the settings, but the close callback
        // still runs.
        edit(new SettingsPanel(GLOBAL, closed::incrementAndGet, checks::incrementAndGet, false), "ABBRECHEN", "12");
        assertEquals(List.of("https://a.example", "https://b.example"), SETTINGS.getWhiteList());
        assertEquals(30, SETTINGS.getDaysToKeepJarFiles());
        assertFalse(SETTINGS.isShowJavaConsole());
        assertEquals("", SETTINGS.getProxyNonProxyHosts());
        assertEquals(1, closed.get());

        // OK with the same edits: entry a is removed, the days become 12, the console is on, and
        // the hosts are stored without their outer spaces.
        List<Component> panel = edit(new SettingsPanel(GLOBAL, closed::incrementAndGet, checks::incrementAndGet, false), "OK", "12");
        assertEquals(List.of("https://b.example"), SETTINGS.getWhiteList());
        assertEquals(12, SETTINGS.getDaysToKeepJarFiles());
        assertTrue(SETTINGS.isShowJavaConsole());
        assertEquals("localhost|*.example", SETTINGS.getProxyNonProxyHosts());
        assertEquals(2, closed.get());
        // Only the NACH_UPDATES_SUCHEN button calls the update-check callback; OK and Cancel never
        // do.
        assertEquals(0, checks.get());
        ((AbstractButton) find(panel, "NACH_UPDATES_SUCHEN")).doClick();
        assertEquals(1, checks.get());

        // "abc" is not a number, so OK keeps the earlier 12.
        edit(new SettingsPanel(GLOBAL, closed::incrementAndGet, checks::incrementAndGet, false), "OK", "abc");
        assertEquals(12, SETTINGS.getDaysToKeepJarFiles());
    }

    /** Ticks "show Java console", types the days to keep jars, enters non-proxy hosts, removes the first known installation, presses the button. */
    private static List<Component> edit(SettingsPanel panel, String buttonKey, String days) {
        // The spinner and the text field carry no text of their own, so each is taken as the
        // element right after its label in the pre-order list; this needs the label to sit
        // directly before its field.
        List<Component> all = components(panel, new ArrayList<>());
        ((JSpinner.DefaultEditor) ((JSpinner) all.get(all.indexOf(find(all, "TAGE_BIS_ZUM_LOESCHEN_ALTER_JAR_DATEIEN")) + 1)).getEditor()).getTextField().setText(days);
        ((AbstractButton) find(all, "JAVA_KONSOLE_ANZEIGEN")).doClick();
        ((JTextField) all.get(all.indexOf(find(all, "KEIN_PROXY_FUER")) + 1)).setText(" localhost|*.example ");
        all.stream().filter(JList.class::isInstance).map(JList.class::cast).findFirst().orElseThrow().setSelectedIndex(0);
        ((AbstractButton) find(all, "ENTFERNEN")).doClick();
        ((AbstractButton) find(all, buttonKey)).doClick();
        return all;
    }

    /**
     * Pre-order walk: each component comes before its children, and the indexOf + 1 lookups in
     * edit rely on that order.
     */
    private static List<Component> components(Container container, List<Component> all) {
        for (Component component : container.getComponents()) {
            all.add(component);
            components((Container) component, all);
        }
        return all;
    }

    /** The button or label with the text of the key. */
    private static Component find(List<Component> all, String key) {
        // && binds tighter than ||, so a match is a button or a label with exactly the key's text;
        // if nothing matches, orElseThrow throws NoSuchElementException.
        String text = NlsMap.getNlsText(key);
        return all.stream().filter(c -> c instanceof AbstractButton b && text.equals(b.getText()) || c instanceof JLabel l && text.equals(l.getText()))
                .findFirst().orElseThrow();
    }

    @Test
    void everyCheckEndsInTheCloseAndOnlyNoUpdateIsReported(@TempDir Path dir) throws Exception {
        // A port that was just bound on loopback and closed again has no listener, so a connection
        // to it is refused.
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = socket.getLocalPort();
        }
        // 1.0 reports no update before closing; 1.1 counts as newer, so its offer is only logged
        // and only the close runs, as it does for the refused port.
        assertEquals("no update, closed", check(versionFile(dir, "1.0")));
        assertEquals("closed", check(versionFile(dir, "1.1")));
        assertEquals("closed", check("http://127.0.0.1:" + closedPort + "/version.properties"));
    }

    /**
     * The result is complete only because startUpdateProcess runs the callbacks before it returns;
     * the URL stays set in the shared settings afterwards.
     */
    private static String check(String updateUrl) {
        SETTINGS.setUpdateUrl(updateUrl);
        StringBuilder events = new StringBuilder();
        new AbaClientUpdater(GLOBAL, () -> events.append("closed"), () -> events.append("no update, "), true).startUpdateProcess(true);
        return events.toString();
    }

    /**
     * The file: URI lets the updater read the version file as a URL without any server.
     */
    private static String versionFile(Path dir, String version) throws Exception {
        return Files.writeString(dir.resolve(version + ".properties"), "version=" + version + "\ndownload=https://download.example/abaclient.zip\n")
                .toUri().toString();
    }

    @Test
    void aCloseWithAutoUpdateOffersTheNewerVersionThenSavesAndExits(@TempDir Path dir) throws Exception {
        try (Harness harness = new Harness()) {
            // cleaned today: only the close writes the settings file
            harness.settings("{\"mUpdateUrl\": \"" + versionFile(dir, "2.0") + "\", \"mLastCleaningDoneClient\": \"" + LocalDateTime.now() + "\"}");
            Harness.Result result = harness.run(Map.of(), List.of(), "foo");
            assertEquals(0, result.exitCode(), result.output());
            assertTrue(result.output().contains("Update available: version 2.0 at https://download.example/abaclient.zip"), result.output());
            // The seeded file had no mAutoUpdate entry, so finding it true here shows the close
            // wrote the settings.
            assertTrue(Files.readString(harness.home.resolve("abacus/abaclient/settings.json")).contains("\"mAutoUpdate\":true"));
        }
    }
}
