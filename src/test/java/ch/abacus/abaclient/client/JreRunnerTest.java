package ch.abacus.abaclient.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.abacus.abaclient.Harness;
import ch.abacus.abaclient.lib.proxy.ManualProxy;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;

/**
 * Starts through JRERunner (G4 mode; jrerun marker) to the stand-in client, which prints its close token; before
 * each start the local instance (a loopback server here) is asked and shut down when it runs with errors.
 */
class JreRunnerTest {

    /**
     * Moves the child's home sub-folder to .abamenu, which selects G4 mode.
     */
    private static final List<String> G4 = List.of("-Dabaclient.user.home.root.sub=.abamenu");
    /**
     * A status with no active sessions, which the client treats as running with errors, so a
     * shutdown follows.
     */
    private static final String ERRORS = "ActiveSessionsCount=0";
    /**
     * Written by the server thread and read by the test thread, hence a copy-on-write list and a
     * volatile status.
     */
    private final List<String> mRequests = new CopyOnWriteArrayList<>();
    private volatile String mStatus;

    @Test
    void startsThroughJreRunnerAndShutsDownLocalInstanceWithErrors() throws Exception {
        HttpServer local = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        local.createContext("/", exchange -> {
            mRequests.add(exchange.getRequestURI().getPath());
            byte[] body = mStatus.getBytes(StandardCharsets.UTF_8);
            // a failed /shutdown leaves the forced end of the PID
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/status") ? 200 : 500, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        local.start();
        // The sleep process's PID is written to the properties file; whether it ends shows whether
        // the instance was shut down.
        Process instance = new ProcessBuilder("sleep", "60").start();
        Path g4Jars = Harness.TARGET.resolve("g4jars");
        try (Harness h = new Harness()) {
            for (String sub : new String[] { ".abamenu/abacus", "abacus" }) {
                Path file = h.home.resolve(sub).resolve("AbacusClientProperties_" + h.base.replaceAll("[^A-Za-z0-9]", "_") + " ulcmenu");
                Files.createDirectories(file.getParent());
                Files.writeString(file, "PID=" + instance.pid() + "\nLocalCommunicationPort=" + local.getAddress().getPort() + "\n");
            }
            Path cachedJar = h.home.resolve(".abamenu/abacus/abaclient/jars/127.0.0.1_" + h.server.getAddress().getPort() + "/signed_atk_ulc_client.jar");

            // G4 without local jars: downloaded; an instance with errors is shut down
            Path link = h.linkFile(h.base + "/ulc/application/start_parameters", true);
            String output = start(h, Map.of(), G4, ERRORS, link);
            // In G4 mode the jar is cached under the .abamenu home and the link file is kept.
            assertTrue(Files.exists(cachedJar) && Files.exists(link), output);
            assertEquals(List.of("/status", "/shutdown"), mRequests);
            // The forced end must come within 5 seconds.
            assertTrue(instance.waitFor(5, TimeUnit.SECONDS));

            // G4 with local jars: taken from there; a healthy instance is left alone
            instance = new ProcessBuilder("sleep", "60").start();
            Files.createDirectories(g4Jars);
            Files.copy(h.folder.resolve("signed_atk_ulc_client.jar"), g4Jars.resolve("signed_atk_ulc_client.jar"));
            Files.delete(cachedJar);
            output = start(h, Map.of(), G4, "ActiveSessionsCount=1\nOpenErrorDialogsCount=0", link);
            assertTrue(output.contains("-cp, " + g4Jars.resolve("*")) && !Files.exists(cachedJar), output);
            assertEquals(List.of("/status"), mRequests);
            FileUtils.deleteDirectory(g4Jars.toFile());

            // jrerun marker (whitelist applies), ABACLIENT_KILLTASK_OFF set: not asked; a proxy user and a launch jar
            // path with a space: through PreMain, whose (logged) command line has no password after the user
            h.settings("{\"mWhiteList\": [\"http://127.0.0.1\"], \"mProxyType\": \"MANUAL\", \"mProxyServer\": \"127.0.0.1\", \"mProxyPort\": 9, "
                    + "\"mProxyUser\": \"user\", \"mProxyPassword\": \"" + ManualProxy.encryptPassword("geheim") + "\"}");
            // The marker file in TARGET switches the next start to the jrerun path.
            Files.createFile(Harness.TARGET.resolve("jrerun"));
            Path launchJar = h.home.resolve("launch dir");
            FileUtils.copyDirectory(Harness.TARGET.resolve("classes").toFile(), launchJar.toFile());
            link = h.linkFile(h.base + "/ulc/application/start_parameters", true);
            output = start(h, Map.of("ABACLIENT_KILLTASK_OFF", "1"), List.of("-Dch.abacus.abaclient.launchjar=" + launchJar), ERRORS, link);
            // With ABACLIENT_KILLTASK_OFF set no request is made and the instance keeps running;
            // this start deletes the link file.
            assertTrue(!Files.exists(link) && mRequests.isEmpty() && instance.isAlive());
            // The logged line carries the proxy user with no password after it.
            assertTrue(output.contains("launcher.PreMain, mainclass=ch.abacus.ulc.client.CloudLauncher, abaclient.proxy.user=user, application=standin"), output);
        } finally {
            Files.deleteIfExists(Harness.TARGET.resolve("jrerun"));
            FileUtils.deleteDirectory(g4Jars.toFile());
            instance.destroy();
            local.stop(0);
        }
    }

    /** Starts the link file; the stand-in client must have printed its close token and arguments. */
    private String start(Harness h, Map<String, String> env, List<String> properties, String status, Path link) throws Exception {
        // Cleared first so each start's requests are counted on their own.
        mRequests.clear();
        mStatus = status;
        Harness.Result result = h.run(env, properties, link.toString());
        assertEquals(0, result.exitCode(), result.output());
        assertTrue(result.output().contains("Close-Token received from Abacus.") && result.output().contains("application=standin"), result.output());
        return result.output();
    }
}
