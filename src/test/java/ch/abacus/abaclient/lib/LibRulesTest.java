/*
 * Checks lib rules directly: whitelist matching, the settings file's round trip and read-only
 * flag, the supported runtimes, the abastart address, and PreMain's argument handling in a child
 * JVM. newGlobal gives a fresh GlobalBase on each call, and a new one reads the settings file
 * under user.home again, which is how the persistence test reads back what an earlier instance
 * saved.
 */
package ch.abacus.abaclient.lib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.abacus.abaclient.launcher.PreMain;
import ch.abacus.abaclient.lib.proxy.ManualProxy;
import ch.abacus.ulc.client.CloudLauncher;

import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The rules of the program's own lib classes that the starts rest on.
 */
class LibRulesTest {

    /** A GlobalBase as GlobalAbaClient builds it, without the clean-up. */
    private static GlobalBase newGlobal() {
        // The clean-up hooks do nothing, so building one never removes files from the temporary
        // home.
        return new GlobalBase() {
            @Override
            public LocalDateTime getLastCleaning() {
                return null;
            }

            @Override
            public void specificCleanUp() {
            }

            @Override
            public void cleaningDone() {
            }
        };
    }

    @Test
    void whiteListMatchesSchemeAndHostIgnoringCase() {
        // Scheme and host match ignoring case; another scheme, or a host that only starts with the
        // entry's host, does not match.
        AbaClientSettings settings = new AbaClientSettings();
        settings.addWhiteList("https://Server.example");
        assertTrue(settings.containsWhiteList("HTTPS://server.EXAMPLE"));
        assertFalse(settings.containsWhiteList("http://server.example"));
        assertFalse(settings.containsWhiteList("https://server.example.other"));
    }

    @Test
    void settingsAreSavedAndReadBackButReadOnlyOnesAreNeverWritten(@TempDir Path home) throws Exception {
        // The settings file lies under user.home, so the test points it at the temporary folder
        // and restores it in finally; this changes the property for the whole JVM.
        String userHome = System.getProperty("user.home");
        System.setProperty("user.home", home.toString());
        try {
            GlobalBase global = newGlobal();
            global.getAbaClientSettings().addWhiteList("https://server.example");
            global.getAbaClientSettings().setDaysToKeepJarFiles(5);
            global.getAbaClientSettings().setProxyType(AbaClientSettings.ProxyType.MANUAL);
            global.getAbaClientSettings().setProxyPassword(ManualProxy.encryptPassword("geheim"));
            global.saveAbaClientSettings();

            Path file = home.resolve("abacus/abaclient/settings.json");
            // The file holds only the encrypted password; a reread instance decrypts it back to
            // the plain text.
            assertFalse(Files.readString(file).contains("geheim"));
            GlobalBase reread = newGlobal();
            assertTrue(reread.getAbaClientSettings().containsWhiteList("https://server.example"));
            assertEquals(5, reread.getDaysToKeepJarFiles());
            assertEquals("geheim", ((ManualProxy) reread.getProxy()).getDecryptedPassword());

            // A read-only file: its values are read, but saving leaves the text unchanged down to
            // the last space, so the file was not written at all.
            Files.writeString(file, "{\"mReadOnly\": true, \"mDaysToKeepJarFiles\": 7}");
            GlobalBase readOnly = newGlobal();
            assertEquals(7, readOnly.getDaysToKeepJarFiles());
            readOnly.getAbaClientSettings().setDaysToKeepJarFiles(9);
            readOnly.saveAbaClientSettings();
            assertEquals("{\"mReadOnly\": true, \"mDaysToKeepJarFiles\": 7}", Files.readString(file));
        } finally {
            System.setProperty("user.home", userHome);
        }
    }

    @Test
    void onlyTheBundledRuntimesAreSupported() {
        // 11 and 17 are supported; 8, below the range, and 21, above it, are not.
        assertEquals(JREVersion.JRE_11, JREVersion.getJREVersion(11));
        assertTrue(JREVersion.isJRESupported(17));
        assertFalse(JREVersion.isJRESupported(8));
        assertFalse(JREVersion.isJRESupported(21));
    }

    @Test
    void aLinkWithoutPathAsksForAbastart() throws Exception {
        // Without a path, or with only "/", /abastart is appended and the port is kept; a link
        // with a path and a query is returned unchanged.
        assertEquals(URI.create("https://host:8443/abastart"), URIHelper.createAbastartURL(URI.create("https://host:8443")));
        assertEquals(URI.create("https://host/abastart"), URIHelper.createAbastartURL(URI.create("https://host/")));
        URI link = URI.create("https://host/ulc/application/start_parameters?x=1");
        assertEquals(link, URIHelper.createAbastartURL(link));
    }

    @Test
    void preMainHandsTheOtherArgumentsToTheMainClass(@TempDir Path home) throws Exception {
        // A separate JVM with the same class path and a temporary home runs PreMain, so its
        // handling of the real process arguments and environment is tested; stderr is discarded.
        ProcessBuilder builder = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp", System.getProperty("java.class.path"),
                "-Duser.home=" + home, "ch.abacus.abaclient.launcher.PreMain", "first", "mainclass=" + CloudLauncher.class.getName(),
                "abaclient.proxy.user=user", "abaclient.proxy.pac=http://pac.example/proxy.pac", "base-url=x")
                .redirectError(ProcessBuilder.Redirect.DISCARD);
        builder.environment().put(PreMain.PROXY_PW, "cHc=");
        Process process = builder.start();
        List<String> lines = new String(process.getInputStream().readAllBytes()).lines().toList();
        // The output is read to its end before waitFor, so the child cannot block on a full pipe.
        assertEquals(0, process.waitFor());
        // The mainclass= and abaclient.proxy.* arguments are not handed on; "first" and
        // "base-url=x" reach the main class in their order.
        assertEquals(List.of("null", "first", "base-url=x"), lines);
    }
}
