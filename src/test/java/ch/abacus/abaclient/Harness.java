/*
 * Prepares a test environment for running the program end to end. The constructor creates a temp
 * home and a served temp folder, copies in a client jar signed by a generated key, starts
 * StandInServer on a free loopback port, and links the jre folders to the running JDK. Tests then
 * write settings and link files into the home and call run, which starts the program in a child
 * JVM whose user home is that folder. close stops the server and deletes both temp folders.
 */
package ch.abacus.abaclient;

import ch.abacus.abaclient.lib.FileManager;
import ch.abacus.atk.start.STRGsonFactory;
import ch.abacus.atk.start.STRLinkFileContainer;
import ch.abacus.java.net.Cookie;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;

import standin.server.StandInServer;

/**
 * Shared test harness: the stand-in server (standin.server.StandInServer) on a free loopback port serving a temp
 * folder with the stand-in client jar (signed by a throw-away key), and runs of the program in a child JVM with a
 * temp user home.
 */
public final class Harness implements AutoCloseable {

    /** The program folder (target/): jre11 and jre17 link to the running JDK. */
    public static final Path TARGET = FileManager.programFolder().toPath();
    /**
     * The JDK running the tests; it provides java, keytool and jarsigner and is the target of the
     * jre links.
     */
    private static final Path JAVA_HOME = Path.of(System.getProperty("java.home"));
    /**
     * Signed once per test JVM and shared by all harness instances; it is set only inside the
     * synchronized signedClientJar.
     */
    private static Path sSignedClientJar;

    public final Path home;
    public final Path folder;
    public final HttpServer server;
    /** http://127.0.0.1:port of the server */
    public final String base;

    public record Result(int exitCode, String output) {
    }

    public Harness() throws Exception {
        home = Files.createTempDirectory("abaclient-home");
        folder = Files.createTempDirectory("abaclient-server");
        Files.copy(signedClientJar(), folder.resolve("signed_atk_ulc_client.jar"));
        // Port 0 lets the system choose a free port; base is then built from the port actually
        // bound.
        server = StandInServer.start(folder.toFile(), 0, null, null, Map.of());
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        for (String jre : new String[] { "jre17", "jre11" }) {
            // NOFOLLOW_LINKS counts an existing link as present even if its target is missing, so
            // createSymbolicLink does not fail with FileAlreadyExistsException. The links are not
            // removed in close.
            if (!Files.exists(TARGET.resolve(jre), LinkOption.NOFOLLOW_LINKS)) {
                Files.createSymbolicLink(TARGET.resolve(jre), JAVA_HOME);
            }
        }
    }

    private static synchronized Path signedClientJar() throws Exception {
        if (sSignedClientJar == null) {
            Path dir = Files.createTempDirectory("abaclient-sign");
            // A copy in its own temp folder is signed, so the jar under TARGET stays unchanged.
            Path jar = Files.copy(TARGET.resolve("server/signed_atk_ulc_client.jar"), dir.resolve("client.jar"));
            String keyStore = dir.resolve("key.p12").toString();
            exec(JAVA_HOME.resolve("bin/keytool").toString(), "-genkeypair", "-alias", "test", "-keyalg", "RSA", "-dname", "CN=test",
                    "-validity", "2", "-keystore", keyStore, "-storepass", "secret", "-keypass", "secret");
            exec(JAVA_HOME.resolve("bin/jarsigner").toString(), "-keystore", keyStore, "-storepass", "secret", jar.toString(), "test");
            sSignedClientJar = jar;
        }
        return sSignedClientJar;
    }

    /** A key store (password "secret") in the home with a key for 127.0.0.1, for an HTTPS stand-in server; options such as its dates are added. */
    public File loopbackKeyStore(String name, String... options) throws Exception {
        Path keyStore = home.resolve(name);
        List<String> command = new ArrayList<>(List.of(JAVA_HOME.resolve("bin/keytool").toString(), "-genkeypair", "-alias", "s", "-keyalg", "RSA",
                "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1", "-keystore", keyStore.toString(), "-storepass", "secret"));
        command.addAll(List.of(options));
        exec(command.toArray(new String[0]));
        return keyStore.toFile();
    }

    private static void exec(String... command) throws Exception {
        // Output is discarded, so a failure shows only the command in the exception.
        if (new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start().waitFor() != 0) {
            throw new IllegalStateException("failed: " + String.join(" ", command));
        }
    }

    /** Writes the settings file of the program, e.g. {"mWhiteList": ["http://127.0.0.1"], "mAutoUpdate": false}. */
    public void settings(String json) throws Exception {
        Path file = home.resolve("abacus/abaclient/settings.json");
        Files.createDirectories(file.getParent());
        Files.writeString(file, json);
    }

    /** Writes an .abalink file into the home; with login, the cookies come from the server's /login. */
    public Path linkFile(String link, boolean login) throws Exception {
        List<Cookie> cookies = List.of();
        if (login) {
            // Only the cookies of the /login answer are used; the link written is always the one
            // passed in.
            try (Reader reader = new InputStreamReader(URI.create(base + "/login").toURL().openStream(), StandardCharsets.UTF_8)) {
                cookies = STRGsonFactory.createGson().fromJson(reader, STRLinkFileContainer.class).getAdditionalAuthCookies();
            }
        }
        Path file = Files.createTempFile(home, "start", ".abalink");
        Files.writeString(file, STRGsonFactory.createGson().toJson(new STRLinkFileContainer(link, cookies)));
        return file;
    }

    /** Runs AbaClient with args in a child JVM (working folder: home), at most 60 s; exit code -1 on time-out. */
    public Result run(Map<String, String> env, List<String> properties, String... args) throws Exception {
        List<String> command = new ArrayList<>(List.of(JAVA_HOME.resolve("bin/java").toString(), "-cp", System.getProperty("java.class.path"),
                "-Duser.home=" + home, "-Djava.awt.headless=true"));
        // Properties come before the main class so the child JVM treats them as JVM options; args
        // come after and go to the program.
        command.addAll(properties);
        command.add("ch.abacus.abaclient.client.AbaClient");
        command.addAll(List.of(args));
        Path output = home.resolve("run.log");
        // Output goes to run.log in the home, which each run overwrites.
        ProcessBuilder builder = new ProcessBuilder(command).directory(home.toFile()).redirectErrorStream(true).redirectOutput(output.toFile());
        builder.environment().putAll(env);
        Process process = builder.start();
        boolean done = process.waitFor(60, TimeUnit.SECONDS);
        if (!done) {
            // waitFor after destroyForcibly makes sure the process has ended before its log is
            // read.
            process.destroyForcibly().waitFor();
        }
        // A timed-out run reports -1 and still returns whatever output was logged up to that
        // point.
        return new Result(done ? process.exitValue() : -1, new String(Files.readAllBytes(output), StandardCharsets.UTF_8));
    }

    @Override
    public void close() throws Exception {
        // Stops immediately, without waiting for exchanges in progress; the cached signed jar is
        // left in place for later harness instances.
        server.stop(0);
        FileUtils.deleteDirectory(home.toFile());
        FileUtils.deleteDirectory(folder.toFile());
    }
}
