/*
 * redirectServer fakes a login server's redirects. The first test runs headless and checks the
 * client requests the OAuthCode location again, then hands the login to the desktop browser. The
 * second starts Xvfb for a display and runs with .abamenu, so the login opens in the client's
 * window. runUntilLogged handles runs that would wait on a dialog by ending the child once a mark
 * shows up in run.log.
 */
package ch.abacus.abaclient.client;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import ch.abacus.abaclient.Harness;

import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import standin.server.StandInServer;

/** A 302 answer to the start link leads to the login, in the desktop browser or (.abamenu) in the login window. */
class LoginTest {

    private static final String SETTINGS = "{\"mWhiteList\": [\"http://127.0.0.1\"], \"mAutoUpdate\": false}";

    /**
     * /abastart: 302 to itself with an OAuthCode, then 302 to /login, which sends a file login.txt as attachment.
     * /secure?url: 302 to the login page /hop?url, which sends the browser on to url.
     */
    private static HttpServer redirectServer() throws IOException {
        // Port 0 takes a free port; the handler reads it from server, which is set before any
        // request comes.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/login")) {
                exchange.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"login.txt\"");
                // Length 4 matches the four bytes of "text".
                exchange.sendResponseHeaders(200, 4);
                exchange.getResponseBody().write("text".getBytes());
            } else if (path.equals("/secure") || path.equals("/hop")) {
                String query = exchange.getRequestURI().getQuery();
                // /secure sends to /hop with the same query, and /hop sends to the query itself,
                // so the query must be a whole URL.
                exchange.getResponseHeaders().set("Location", path.equals("/hop") ? query : "http://127.0.0.1:" + server.getAddress().getPort() + "/hop?" + query);
                exchange.sendResponseHeaders(302, -1);
            } else {
                // A request without a query goes to /abastart?OAuthCode=42; that request has a
                // query and goes on to /login.
                String next = exchange.getRequestURI().getQuery() == null ? "/abastart?OAuthCode=42" : "/login";
                exchange.getResponseHeaders().set("Location", "http://127.0.0.1:" + server.getAddress().getPort() + next);
                exchange.sendResponseHeaders(302, -1);
            }
            exchange.close();
        });
        server.start();
        return server;
    }

    @Test
    void oauthCodeLocationIsRequestedAgainThenLoginGoesToDesktopBrowser() throws Exception {
        HttpServer server = redirectServer();
        try (Harness h = new Harness()) {
            h.settings(SETTINGS);
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            Harness.Result result = h.run(Map.of(), List.of(), h.linkFile(base, false).toString());
            // headless: the login page goes to the desktop browser, which a headless run has not
            assertTrue(result.output().contains("Running GET-Request for: " + base + "/abastart?OAuthCode=42")
                    && result.output().contains("AWAITING_LOGIN") && result.output().contains("java.awt.HeadlessException"), result.output());
        } finally {
            server.stop(0);
        }
    }

    /** Needs a display for the login window: a virtual one from Xvfb, skipped when Xvfb is not installed. */
    @Test
    void internalLoginWindowStartsClientAndRefusesOtherDownloads() throws Exception {
        Process xvfb = null;
        try {
            // -displayfd 1 makes Xvfb print its display number to stdout once it is ready; stderr
            // is discarded.
            xvfb = new ProcessBuilder("Xvfb", "-displayfd", "1").redirectError(ProcessBuilder.Redirect.DISCARD).start();
        } catch (IOException e) {
            // not installed
        }
        assumeTrue(xvfb != null, "Xvfb is not installed");
        HttpServer server = redirectServer();
        try (Harness h = new Harness()) {
            // readLine waits for that number and gives null if Xvfb ends first.
            String display = new BufferedReader(new InputStreamReader(xvfb.getInputStream())).readLine();
            assumeTrue(display != null, "Xvfb did not start");
            Map<String, String> env = Map.of("DISPLAY", ":" + display);
            List<String> properties = List.of("-Djava.awt.headless=false");
            h.settings(SETTINGS);
            // the stand-in server's /login sends the link file with its session cookie
            Harness.Result result = h.run(env, properties, h.linkFile(h.base, false).toString(), ".abamenu");
            Matcher token = Pattern.compile("Close-Token=(\\S+)").matcher(result.output());
            assertTrue(result.exitCode() == 0 && token.find() && result.output().contains("Show " + h.base + "/login"), result.output());
            String client = "";
            try (DirectoryStream<Path> logs = Files.newDirectoryStream(h.home.resolve("abacus/abaclient"), "*.std.log")) {
                for (Path log : logs) {
                    client += Files.readString(log);
                }
            }
            // The client's log must begin with the close token the run printed.
            assertTrue(client.startsWith(token.group(1)) && client.contains("AbacusClientCookies="), client);

            // another file: the error dialog waits for its OK, so the run is ended once the error is logged
            String redirect = "http://127.0.0.1:" + server.getAddress().getPort();
            // The redirect server's /login sends login.txt, a format the client does not know.
            String output = runUntilLogged(h, env, properties, h.linkFile(redirect, false).toString(), "Unbekannte Dateiendung");
            assertTrue(output.contains("Downloaded login.txt") && output.contains("java.lang.Exception: Unknown file format")
                    && !output.contains("Close-Token"), output);

            // a login page with an expired certificate is refused (only a valid self-signed one is accepted)
            File keyStore = h.loopbackKeyStore("expired.p12", "-startdate", "-3d", "-validity", "1");
            HttpServer expired = StandInServer.start(h.folder.toFile(), 0, keyStore, "secret", Map.of());
            try {
                String login = "https://127.0.0.1:" + expired.getAddress().getPort() + "/login";
                // /secure hops on to the expired HTTPS login page.
                output = runUntilLogged(h, env, properties, h.linkFile(redirect + "/secure?" + login, false).toString(), "Certificate of");
                assertTrue(output.contains("Certificate of " + login + " refused"), output);
            } finally {
                expired.stop(0);
            }
        } finally {
            server.stop(0);
            // xvfb is not null here, since the assumption above ends the test before this try.
            xvfb.destroy();
        }
    }

    /** Runs the link file in the login window; the run is ended once the mark is logged (a dialog or the window would wait). */
    private static String runUntilLogged(Harness h, Map<String, String> env, List<String> properties, String link, String mark) throws Exception {
        // The run goes on a common-pool thread so this one can watch run.log.
        CompletableFuture<Harness.Result> run = CompletableFuture.supplyAsync(() -> {
            try {
                return h.run(env, properties, link, ".abamenu");
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        while (!run.isDone()) {
            Thread.sleep(200);
            if (Files.readString(h.home.resolve("run.log")).contains(mark)) {
                // Destroying the child whose command line holds the link ends the run, so h.run
                // returns and the loop stops.
                ProcessHandle.current().children().filter(p -> p.info().commandLine().orElse("").contains(link)).forEach(ProcessHandle::destroy);
            }
        }
        return run.get().output();
    }
}
