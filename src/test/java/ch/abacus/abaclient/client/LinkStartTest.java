package ch.abacus.abaclient.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.abacus.abaclient.Harness;
import ch.abacus.abaclient.lib.proxy.ManualProxy;
import ch.abacus.atk.start.STRGsonFactory;
import ch.abacus.atk.start.STRJarInfoContainer;
import ch.abacus.atk.start.ULCClientStartParameters;
import ch.abacus.java.FileUtil;
import ch.abacus.java.Version;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import standin.server.StandInServer;

/** The whole start from a link file or a link, in a child JVM against the stand-in server. */
class LinkStartTest {

    /**
     * Whitelists the loopback origin for both schemes and turns auto update off.
     */
    private static final String SETTINGS = "{\"mWhiteList\": [\"http://127.0.0.1\", \"https://127.0.0.1\"], \"mAutoUpdate\": false}";
    private static final String JAR = "signed_atk_ulc_client.jar";
    private static final String START = "/ulc/application/start_parameters";

    private static Path userFolder(Harness h) {
        return h.home.resolve("abacus/abaclient");
    }

    /** What the started client printed (close token, then its arguments); its logs are removed. */
    private static String clientOutput(Harness h) throws Exception {
        StringBuilder output = new StringBuilder();
        // Logs are deleted after reading so a later run in the same test sees only its own client.
        for (File file : FileUtil.listFiles(userFolder(h).toFile())) {
            if (file.getName().startsWith("AbacusUlcClient-")) {
                // Other AbacusUlcClient- files are deleted without being read.
                output.append(file.getName().endsWith(".std.log") ? Files.readString(file.toPath()) : "");
                Files.delete(file.toPath());
            }
        }
        return output.toString();
    }

    @Test
    void linkFileStartsClientWithCookiesAndReusesCachedJars() throws Exception {
        try (Harness h = new Harness()) {
            h.settings(SETTINGS);
            // through /abastart: only the file's cookies get its link file instead of a 302 to the login
            Harness.Result first = h.run(Map.of(), List.of(), h.linkFile(h.base, true).toString());
            String client = clientOutput(h);
            assertEquals(0, first.exitCode(), first.output());
            // base-url is matched with its newline so a longer base cannot match.
            assertTrue(client.contains("base-url=" + h.base + "\n") && client.contains("AbacusClientCookies="), client + first.output());
            // The cache folder is named host_port.
            Path cache = userFolder(h).resolve("jars/127.0.0.1_" + h.server.getAddress().getPort());
            assertTrue(Files.isRegularFile(cache.resolve(JAR)) && Files.isRegularFile(cache.resolve(JAR + "info")));

            Path linkFile = h.linkFile(h.base + START, true);
            // A second run with the start link must take the jars from the cache, then delete the
            // link file.
            Harness.Result second = h.run(Map.of(), List.of(), linkFile.toString());
            assertTrue(clientOutput(h).contains("base-url=" + h.base + "\n"), second.output());
            assertFalse(second.output().contains("Downloading jar-file"), second.output());
            assertFalse(Files.exists(linkFile));
        }
    }

    /** Through PreMain: the trust of an https link; a proxy user, whose password stays off the command line; a launch jar path with a space. */
    @Test
    void httpsLinkWithProxyUserStartsClientThroughPreMain() throws Exception {
        try (Harness h = new Harness()) {
            // Replacing the closing brace appends the proxy fields; the password is stored
            // encrypted, as the settings hold it.
            h.settings(SETTINGS.replace("}", ", \"mProxyType\": \"MANUAL\", \"mProxyServer\": \"127.0.0.1\", \"mProxyPort\": 9, \"mProxyUser\": \"user\", "
                    + "\"mProxyPassword\": \"" + ManualProxy.encryptPassword("geheim") + "\"}"));
            Path launchJar = h.home.resolve("launch dir");
            // The compiled classes are copied to a folder whose name has a space, so the launch
            // jar path needs quoting.
            FileUtils.copyDirectory(Harness.TARGET.resolve("classes").toFile(), launchJar.toFile());
            File keyStore = h.loopbackKeyStore("server.p12");
            HttpServer https = StandInServer.start(h.folder.toFile(), 0, keyStore, "secret", Map.of());
            try {
                String base = "https://127.0.0.1:" + https.getAddress().getPort();
                // The abaclient scheme carries the https link with "://" written as "//".
                Harness.Result result = h.run(Map.of(), List.of("-Dch.abacus.abaclient.launchjar=" + launchJar), "abaclient://" + base.replace("://", "//") + START);
                Matcher token = Pattern.compile("Close-Token=(\\S+)").matcher(result.output());
                // the logged command line: the password would stand (masked) after the user
                assertTrue(token.find() && result.output().contains(" ch.abacus.abaclient.launcher.PreMain, mainclass=ch.abacus.ulc.client.CloudLauncher, abaclient.proxy.user=user, application="),
                        result.output());
                // The exact client output: token, application, base-url, each on its own line.
                assertEquals(token.group(1) + "\napplication=standin\nbase-url=" + base + "\n", clientOutput(h), result.output());
            } finally {
                https.stop(0);
            }
        }
    }

    /** Each case must end before any client starts, with its error logged. */
    @ParameterizedTest(name = "{0}")
    @CsvSource(delimiter = '|', textBlock = """
            link file without link | Fehler während dem Parsen der Link-Datei
            unknown status         | Unbekannter HTTP-Antwortcode 404
            redirect to other host | Wrong 302 url=http://other.invalid/login
            redirect to longer host | Wrong 302 url=http://127.0.0.1.invalid/login
            jar path               | Non valid jar path ../evil.jar
            old client             | Ihre AbaClient-Version 1.0 ist veraltet
            failed download        | Unable to download all jars
            md5 mismatch           | MD5 check failed, non valid jar: signed_atk_ulc_client.jar
            unsigned jar           | Non valid Abacus Jar's
            portal link            | State changes from HANDLE_LINK to STARTING_PORTAL
            """)
    void errorStopsBeforeClientStart(String name, String expected) throws Exception {
        try (Harness h = new Harness()) {
            h.settings(SETTINGS);
            // The unsigned-jar case serves the copy under TARGET/server instead of the signed jar.
            Path jar = name.equals("unsigned jar") ? Harness.TARGET.resolve("server/" + JAR) : h.folder.resolve(JAR);
            // "0" cannot equal an MD5 of the jar, so the check fails.
            String md5 = name.equals("md5 mismatch") ? "0" : FileUtil.md5(jar.toFile());
            STRJarInfoContainer jarInfo = new STRJarInfoContainer(switch (name) {
                case "jar path" -> "../evil.jar";
                case "failed download" -> "missing.jar";
                default -> JAR;
            }, md5);
            // A required version of 99.0 makes client 1.0 outdated in the old-client case; every
            // other case requires 1.0.
            byte[] startParameters = STRGsonFactory.createGson().toJson(new ULCClientStartParameters(Version.parse(name.equals("old client") ? "99.0" : "1.0"),
                    Version.parse("17"), Version.parse("1.0"), new STRJarInfoContainer[] { jarInfo }, 256, new String[0], new String[0]))
                    .getBytes(StandardCharsets.UTF_8);
            // a server whose start link answers 302 to another host, and the start parameters of the case
            HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.createContext("/", exchange -> {
                String path = exchange.getRequestURI().getPath();
                // A body only for the start link and the jar; anything else gets 302 on /abastart
                // and 404 otherwise.
                byte[] body = path.equals(START) ? startParameters : path.equals("/ulc/lib/" + JAR) ? Files.readAllBytes(jar) : null;
                exchange.getResponseHeaders().set("Location", name.equals("redirect to longer host") ? "http://127.0.0.1.invalid/login" : "http://other.invalid/login");
                // Length -1 sends no body.
                exchange.sendResponseHeaders(body != null ? 200 : path.equals("/abastart") ? 302 : 404, body != null ? body.length : -1);
                if (body != null) {
                    exchange.getResponseBody().write(body);
                }
                exchange.close();
            });
            server.start();
            try {
                String base = "http://127.0.0.1:" + server.getAddress().getPort();
                // Valid JSON with no link in it.
                Path noLink = Files.writeString(h.home.resolve("nolink.abalink"), "{\"mAdditionalAuthCookies\": []}");
                Harness.Result result = h.run(Map.of(), List.of(), switch (name) {
                    case "link file without link" -> noLink.toString();
                    case "unknown status" -> base + "/nothing";
                    case "redirect to other host", "redirect to longer host" -> base;
                    // The portal link needs no server.
                    case "portal link" -> "abaclient://https//127.0.0.1/portal";
                    default -> base + START;
                });
                // the portal goes to the desktop browser, which a headless run has not
                assertTrue(name.equals("portal link") || result.exitCode() == 0, result.output());
                assertTrue(result.output().contains(expected) && !result.output().contains("Close-Token="), result.output());
                // A refused unsigned jar must not even create the cache folder.
                assertFalse(name.equals("unsigned jar") && Files.exists(userFolder(h).resolve("jars/127.0.0.1_" + server.getAddress().getPort())));
            } finally {
                server.stop(0);
            }
        }
    }
}
