// Stand-in for the server that the client talks to (start link, login, start parameters, jars,
// AM-ID lookup and plain files such as a JNLP codebase), for runs and tests on this machine only.
// Every answer is computed from its folder and the request.
// Start: java -cp target/classes:target/lib/* standin.server.StandInServer <folder> <port>
//        [--https <keystore.p12> <password>] [--amid <amid>=<url> ...]
package standin.server;

import ch.abacus.abaclient.client.parsing.linkfile.LinkFileAmidInfo;
import ch.abacus.atk.start.STRGsonFactory;
import ch.abacus.atk.start.STRJarInfoContainer;
import ch.abacus.atk.start.STRLinkFileContainer;
import ch.abacus.atk.start.ULCClientStartParameters;
import ch.abacus.java.FileUtil;
import ch.abacus.java.Version;
import ch.abacus.java.net.Cookie;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.Nullable;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StandInServer {

    private static final Logger LOG = Logger.getLogger(StandInServer.class.getSimpleName());
    private static final String SESSION_COOKIE = "STANDIN_SESSION";
    private static final String START_PARAMETERS = "/ulc/application/start_parameters";
    private static final String JARS = "/ulc/lib/";
    private static final String LOOKUP = "/abalogin/v3/lookupclient/";

    private final File mFolder;
    private final String mScheme;
    private final Map<String, String> mAmidUrls;
    private final Set<String> mSessions = ConcurrentHashMap.newKeySet();

    private StandInServer(File folder, String scheme, Map<String, String> amidUrls) throws IOException {
        mFolder = folder.getCanonicalFile();
        mScheme = scheme;
        mAmidUrls = amidUrls;
    }

    public static void main(String[] args) throws Exception {
        File keyStore = null;
        String password = null;
        Map<String, String> amidUrls = new HashMap<>();
        for (int i = 2; i < args.length; i++) {
            if (args[i].equals("--https")) {
                keyStore = new File(args[++i]);
                password = args[++i];
            } else if (!args[i].equals("--amid")) {
                String[] amidUrl = args[i].split("=", 2);
                amidUrls.put(amidUrl[0], amidUrl[1]);
            }
        }
        HttpServer server = start(new File(args[0]), Integer.parseInt(args[1]), keyStore, password, amidUrls);
        LOG.log(Level.INFO, "Serving " + args[0] + " on port " + server.getAddress().getPort());
    }

    /** Starts the server on the loopback address (port 0: a free one), over HTTPS when a key store is given. */
    public static HttpServer start(File folder, int port, @Nullable File keyStore, @Nullable String password,
            Map<String, String> amidUrls) throws IOException, GeneralSecurityException {
        InetSocketAddress address = new InetSocketAddress(InetAddress.getLoopbackAddress(), port);
        HttpServer server;
        if (keyStore != null) {
            KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagers.init(KeyStore.getInstance(keyStore, password.toCharArray()), password.toCharArray());
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(keyManagers.getKeyManagers(), null, null);
            HttpsServer httpsServer = HttpsServer.create(address, 0);
            httpsServer.setHttpsConfigurator(new HttpsConfigurator(context));
            server = httpsServer;
        } else {
            server = HttpServer.create(address, 0);
        }
        server.createContext("/", new StandInServer(folder, keyStore != null ? "https" : "http", amidUrls)::handle);
        server.start();
        return server;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String path = exchange.getRequestURI().getPath();
            String base = mScheme + "://" + exchange.getRequestHeaders().getFirst("Host");
            LOG.log(Level.INFO, exchange.getRequestMethod() + " " + path);
            if (path.equals("/abastart")) {
                String session = session(exchange);
                if (session == null) {
                    exchange.getResponseHeaders().set("Location", base + "/login");
                    exchange.sendResponseHeaders(302, -1);
                } else {
                    sendJson(exchange, linkFile(base, session));
                }
            } else if (path.equals("/login")) {
                String session = UUID.randomUUID().toString();
                mSessions.add(session);
                exchange.getResponseHeaders().set("Set-Cookie", SESSION_COOKIE + "=" + session + "; Path=/; HttpOnly");
                exchange.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"login.abalink\"");
                sendJson(exchange, linkFile(base, session));
            } else if (path.equals(START_PARAMETERS)) {
                sendJson(exchange, startParameters());
            } else if (path.startsWith(JARS)) {
                String name = path.substring(JARS.length());
                sendFile(exchange, name.contains("/") || name.contains("..") ? null : new File(mFolder, name));
            } else if (path.startsWith(LOOKUP)) {
                String amid = path.substring(LOOKUP.length());
                String url = mAmidUrls.get(amid);
                sendJson(exchange, new LinkFileAmidInfo(amid, "AM-ID " + amid, url != null, url));
            } else {
                File file = new File(mFolder, path).getCanonicalFile();
                sendFile(exchange, file.toPath().startsWith(mFolder.toPath()) ? file : null);
            }
        }
    }

    /** The value of this server's session cookie in the request, null when it carries none that this server gave. */
    @Nullable
    private String session(HttpExchange exchange) {
        for (String header : exchange.getRequestHeaders().getOrDefault("Cookie", List.of())) {
            for (String cookie : header.split(";")) {
                String[] nameValue = cookie.trim().split("=", 2);
                if (nameValue.length == 2 && nameValue[0].equals(SESSION_COOKIE) && mSessions.contains(nameValue[1])) {
                    return nameValue[1];
                }
            }
        }
        return null;
    }

    private STRLinkFileContainer linkFile(String base, String session) {
        return new STRLinkFileContainer(base + START_PARAMETERS, List.of(new Cookie(SESSION_COOKIE, session)));
    }

    /** The start parameters listing the jars of the folder with their MD5. */
    private ULCClientStartParameters startParameters() throws IOException {
        File[] jars = mFolder.listFiles((folder, name) -> name.endsWith(".jar"));
        Arrays.sort(jars);
        STRJarInfoContainer[] jarInfos = new STRJarInfoContainer[jars.length];
        for (int i = 0; i < jars.length; i++) {
            jarInfos[i] = new STRJarInfoContainer(jars[i].getName(), FileUtil.md5(jars[i]));
        }
        return new ULCClientStartParameters(Version.parse("1.0"), Version.parse("17"), Version.parse("1.0"), jarInfos, 256,
                new String[0], new String[] { "application=standin" });
    }

    private static void sendJson(HttpExchange exchange, Object answer) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        send(exchange, 200, STRGsonFactory.createGson().toJson(answer).getBytes(StandardCharsets.UTF_8));
    }

    private static void sendFile(HttpExchange exchange, @Nullable File file) throws IOException {
        if (file == null || !file.isFile()) {
            send(exchange, 404, "Not found".getBytes(StandardCharsets.UTF_8));
        } else {
            exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
            send(exchange, 200, Files.readAllBytes(file.toPath()));
        }
    }

    private static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length);
        exchange.getResponseBody().write(body);
    }
}
