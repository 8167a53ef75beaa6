package ch.abacus.abaclient.client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.abacus.abaclient.Harness;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.BindException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.server.StandInServer;

/**
 * AM-ID links and JNLP files. The host names fixed in the code (lookup servers, JNLP codebases) point at this
 * machine through a hosts file; the HTTPS stand-in server on port 443 answers them with a test certificate.
 */
class AmidJnlpTest {

    /**
     * Start link of both AM-ID tests: the first whitelists its origin and expects the client to
     * continue to h.base, the second expects the lookup to fail.
     */
    private static final String LINK = "https://demo.amid.abacus.ch/ulc/application/start_parameters";
    @TempDir
    static Path sDir;
    private static Path sStore;
    private static Path sHosts;

    @BeforeAll
    static void certificateAndHosts() throws Exception {
        sStore = sDir.resolve("standin.p12");
        // keytool is taken from the running JDK; the SAN list must name every host the tests reach
        // over HTTPS, because the child JVM checks the host against the certificate it trusts from
        // this store. Both output streams are discarded, so waitFor cannot block on a full pipe.
        Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair", "-alias", "standin",
                "-keyalg", "EC", "-dname", "CN=standin", "-validity", "2", "-keystore", sStore.toString(), "-storepass", "secret", "-ext",
                "SAN=dns:login01.lookup-service.example,dns:login02.lookup-service.example,dns:login03.lookup-net.example,dns:console.alpha.example")
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        // Exit code 0 means the store was written; otherwise every test stops here instead of
        // failing later with TLS errors.
        assertEquals(0, keytool.waitFor());
        sHosts = Files.writeString(sDir.resolve("hosts"),
                "127.0.0.1 login01.lookup-service.example login02.lookup-service.example login03.lookup-net.example console.alpha.example\n");
    }

    /** The child JVM's options: the hosts file (always, so nothing leaves this machine), the trust store, a temp folder. */
    private static List<String> properties(Harness h, Path hosts) throws Exception {
        // java.io.tmpdir is moved into h.home, so what the client writes to its temp folder
        // (tmp/aba-jnlp for JNLP starts) lands where the tests look.
        return List.of("-Djdk.net.hosts.file=" + hosts, "-Djavax.net.ssl.trustStore=" + sStore, "-Djavax.net.ssl.trustStorePassword=secret",
                "-Djava.io.tmpdir=" + Files.createDirectories(h.home.resolve("tmp")));
    }

    /** The HTTPS stand-in server on port 443 serving the harness folder; the test is skipped when 443 cannot be bound. */
    private static HttpServer https(Harness h, Map<String, String> amidUrls) throws Exception {
        try {
            // Port 443 is fixed because the links and codebases carry no port; the amidUrls map is
            // handed to the server unchanged.
            return StandInServer.start(h.folder.toFile(), 443, sStore.toFile(), "secret", amidUrls);
        } catch (BindException e) {
            // abort throws, marking the test skipped rather than failed; the return after it is
            // never reached.
            Assumptions.abort("port 443 cannot be bound: " + e);
            return null;
        }
    }

    private static boolean clientStarted(Harness h, String text) throws Exception {
        // Exactly one client std log must exist and contain text; with an empty text this only
        // checks that a log exists.
        File[] logs = h.home.resolve("abacus/abaclient").toFile().listFiles((dir, name) -> name.startsWith("AbacusUlcClient") && name.endsWith(".std.log"));
        return logs.length == 1 && Files.readString(logs[0].toPath()).contains(text);
    }

    @Test
    void amidLinkGoesOnToTheLookedUpServer() throws Exception {
        try (Harness h = new Harness()) {
            // The whitelist holds both the AM-ID origin and the loopback base the lookup leads to;
            // auto update is off so the run does only the start.
            h.settings("{\"mWhiteList\": [\"https://demo.amid.abacus.ch\", \"http://127.0.0.1\"], \"mAutoUpdate\": false}");
            HttpServer lookup = https(h, Map.of("demo", h.base));
            try {
                Harness.Result result = h.run(Map.of(), properties(h, sHosts), LINK);
                assertEquals(0, result.exitCode(), result.output());
                // The base-url the started client logged equal to h.base shows the link went on to
                // the looked-up server.
                assertTrue(clientStarted(h, "base-url=" + h.base), result.output());
            } finally {
                // Stopped in finally so port 443 is free again for the next test.
                lookup.stop(0);
            }
        }
    }

    @Test
    void amidLinkWithoutReachableLookupServerStartsNothing() throws Exception {
        try (Harness h = new Harness()) {
            h.settings("{\"mWhiteList\": [\"https://demo.amid.abacus.ch\"], \"mAutoUpdate\": false}");
            // An empty hosts file makes every name unresolvable, so the lookup fails without any
            // server running.
            Harness.Result result = h.run(Map.of(), properties(h, Files.writeString(h.home.resolve("nohosts"), "")), LINK);
            assertTrue(result.output().contains("Es konnte nicht vom AM-ID-Server gelesen werden"), result.output());
            assertFalse(result.output().contains("Final link"), result.output());
            assertFalse(clientStarted(h, ""));
        }
    }

    private static Path jnlp(Harness h, String name, String codebase) throws Exception {
        return Files.writeString(h.home.resolve(name), "<?xml version=\"1.0\"?><jnlp codebase=\"" + codebase + "\"><resources><jar href=\"client.jar\"/>"
                + "<property name=\"ch.abaclient.closeToken\" value=\"jnlp-token\"/></resources>"
                + "<application-desc main-class=\"ch.abacus.ulc.client.CloudLauncher\"><argument>hello</argument></application-desc></jnlp>");
    }

    @Test
    void jnlpFileStartsJavaWithTheCodebasesJars() throws Exception {
        try (Harness h = new Harness()) {
            // portal-a inside the served folder is the codebase path, so the signed client jar
            // copied there is served at codebase/client.jar.
            Path jar = h.folder.resolve("portal-a/client.jar");
            Files.createDirectories(jar.getParent());
            Files.copy(h.folder.resolve("signed_atk_ulc_client.jar"), jar);
            // The jnlp.allow file in the user folder enables JNLP starts; the last test shows a
            // JNLP is refused without it.
            Files.createFile(Files.createDirectories(h.home.resolve("abacus/abaclient")).resolve("jnlp.allow"));
            HttpServer codebase = https(h, Map.of());
            try {
                Path file = jnlp(h, "start.jnlp", "https://console.alpha.example/portal-a");
                Harness.Result result = h.run(Map.of(), properties(h, sHosts), file.toString());
                assertEquals(0, result.exitCode(), result.output());
                // Each start downloads into its own folder under tmp/aba-jnlp; exactly one must
                // exist.
                File[] started = h.home.resolve("tmp/aba-jnlp").toFile().listFiles();
                assertEquals(1, started.length, result.output());
                assertArrayEquals(Files.readAllBytes(jar), Files.readAllBytes(started[0].toPath().resolve("client.jar")));
                Path log = started[0].toPath().resolve("log.txt");
                for (int i = 0; i < 100 && !Files.readString(log).contains("\njnlp-token\nhello"); i++) {
                    Thread.sleep(200);
                }
                String text = Files.readString(log);
                // The logged command: classpath is the download folder's canonical path plus
                // client.jar, then the JNLP property as a -D option, the main class and the
                // argument.
                assertTrue(text.startsWith("Run: ") && text.contains(" -cp " + started[0].getCanonicalPath() + File.separator + "client.jar"
                        + " -Dch.abaclient.closeToken=jnlp-token ch.abacus.ulc.client.CloudLauncher hello"), text);
                assertTrue(text.contains("\njnlp-token\nhello"), text);
            } finally {
                codebase.stop(0);
            }
        }
    }

    @Test
    void jnlpFileRefusedWithoutAllowFileWhenInvalidOrFromAnUnknownCodebase() throws Exception {
        try (Harness h = new Harness()) {
            h.settings("{\"mAutoUpdate\": false}");
            Path known = jnlp(h, "known.jnlp", "https://console.alpha.example/portal-a");
            String output = h.run(Map.of(), properties(h, sHosts), known.toString()).output();
            // Without jnlp.allow even a valid file from a known codebase is refused as an unknown
            // extension.
            assertTrue(output.contains("Unbekannte Dateiendung"), output);

            // The first run has already created the user folder, so createFile finds its parent.
            Files.createFile(h.home.resolve("abacus/abaclient/jnlp.allow"));
            // Unclosed XML fails to parse and is reported as a bad file signature, not as an
            // unknown extension.
            Path broken = Files.writeString(h.home.resolve("broken.jnlp"), "<jnlp codebase=\"https://console.alpha.example/portal-a\">");
            output = h.run(Map.of(), properties(h, sHosts), broken.toString()).output();
            assertTrue(output.contains("Dateisignatur ist fehlerhaft") && !output.contains("Unbekannte Dateiendung"), output);

            // The codebase differs only by a trailing slash and counts as unknown, so it is
            // refused like a file without the allow file.
            Path unknown = jnlp(h, "unknown.jnlp", "https://console.alpha.example/portal-a/");
            output = h.run(Map.of(), properties(h, sHosts), unknown.toString()).output();
            assertTrue(output.contains("Unbekannte Dateiendung"), output);
            // None of the three runs may have downloaded anything.
            assertFalse(Files.exists(h.home.resolve("tmp/aba-jnlp")), "nothing downloaded");
        }
    }
}
