/*
 * Builds the command line for a separate Java process that runs the Abacus ULC client, starts it
 * with stdout and stderr sent to timestamped log files, and waits briefly for it to report that
 * its splash is gone. runAbacusProcess appends arguments in a fixed order: the java executable and
 * JVM options, the filtered JRE arguments, a close token and close file, diagnostic flags, options
 * from the environment and a file, proxy properties, the classpath and main class (direct or
 * through PreMain), and finally the application arguments. Arguments taken from the launch
 * configuration pass through escapeOrValidate, which drops those with shell metacharacters.
 * Protected empty hooks let subclasses add Mac-specific steps at fixed points.
 */
package ch.abacus.abaclient.client.jre;

import ch.abacus.abaclient.client.lib.AbaClientFileManager;
import ch.abacus.abaclient.client.lib.GlobalAbaClient;
import ch.abacus.abaclient.client.parsing.jarinfo.JarInfo;
import ch.abacus.abaclient.client.parsing.startfile.LaunchConfiguration;
import ch.abacus.abaclient.launcher.ErrorHandler;
import ch.abacus.abaclient.launcher.PreMain;
import ch.abacus.abaclient.launcher.TrustLevel;
import ch.abacus.abaclient.lib.DialogCenter;
import ch.abacus.abaclient.lib.FileManager;
import ch.abacus.abaclient.lib.JREVersion;
import ch.abacus.abaclient.lib.proxy.AbstractProxy;
import ch.abacus.abaclient.lib.proxy.ManualProxy;
import ch.abacus.abaclient.lib.proxy.PacProxy;
import ch.abacus.abaclient.lib.proxy.SystemProxy;
import ch.abacus.java.AbaClientUtil;
import ch.abacus.java.FileUtil;
import ch.abacus.java.LogLevel;
import ch.abacus.java.New;
import ch.abacus.java.OSUtil;
import ch.abacus.java.StringUtil;
import ch.abacus.java.SystemUtil;
import ch.abacus.java.ThreadUtil;
import ch.abacus.ulc.client.util.JavaConsole;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

import javax.annotation.Nonnull;

/**
 * Reads proxy, version and settings once at construction, so later changes to GlobalAbaClient are
 * not seen by this instance.
 */
public class UlcStarter {

    static final Logger LOG = Logger.getLogger(UlcStarter.class.getSimpleName());

    /**
     * Decides which proxy properties are written, whether proxy authentication forces the PreMain
     * path, and whether a password goes into the child environment.
     */
    private final AbstractProxy mProxy;
    /**
     * Version text with every space removed, for example "1.2 3" becomes "1.23", passed to the
     * child as ch.abacus.abaclient.version.
     */
    private final String mVersion;
    private final boolean mLogAbacusToFile;

    /**
     * Preference key under the JavaConsole node; only ever set to true here.
     */
    private static final String CONSOLE_KEY = "Visible";

    public UlcStarter(final GlobalAbaClient globalAbaClient) {
        mProxy = globalAbaClient.getProxy();
        mVersion = globalAbaClient.getVersionsInfo().versionsNr().getText().replace(" ", "");
        mLogAbacusToFile = globalAbaClient.getAbaClientSettings().isLogAbacusToFile();
        // Only sets the flag, never clears it, so a false setting leaves any earlier stored true
        // in place.
        if (globalAbaClient.getAbaClientSettings().isShowJavaConsole()) {
            saveShowJavaConsole();
        }
    }

    /**
     * Any Throwable from building or starting the process is caught and shown through
     * ErrorHandler, so nothing from runAbacusProcess reaches the caller.
     */
    public void runProcess(@Nonnull final LaunchConfiguration launchConfig) throws InterruptedException, IOException {
        LOG.log(Level.INFO, "Start running Abacus.");
        try {
            runAbacusProcess(launchConfig);
        } catch (final Throwable e) {
            ErrorHandler.dumpAndShow(e);
        }
    }

    private void runAbacusProcess(@Nonnull final LaunchConfiguration launchConfig) throws IOException, InterruptedException {
        final GlobalAbaClient globalAbaClient = GlobalAbaClient.getInstance();
        // The JRE is chosen by the major number of the configured minimum Java version.
        final JREVersion version = JREVersion.getJREVersion(launchConfig.getMinimumJavaVersion().getMajor());
        final List<String> cmd = javaExeStartArgs(version);

        for (final String jreArgument : launchConfig.getJreArguments()) {
            // Arguments starting with -XX are never passed on, only logged; the class adds its own
            // -XX flags further down.
            if (!StringUtil.startsWith(jreArgument, "-XX")) {
                escapeOrValidate(jreArgument)
                        .ifPresentOrElse(cmd::add, () ->
                        { LOG.log(Level.WARNING, "Invalid jreArgument: " + jreArgument); });
            } else {
                LOG.log(Level.INFO, "Invalid jreArgument" + jreArgument);
            }
        }

        // The token and close file are added before the options from the environment and the
        // jvmargs file, which come later on the command line.
        generateAndAddCloseToken(cmd);
        final File abaClientLogFolder = new File(AbaClientUtil.userAbaClientFolder(), "abaclient");
        final String time = SystemUtil.getTimeStamp();
        // The child is expected to remove this file when its splash closes;
        // startWithProcessBuilder treats its disappearance as that signal.
        final File closeFile = generateAndAddCloseFile(cmd, abaClientLogFolder, time);

        cmd.add("-XX:-OmitStackTraceInFastThrow"); // to log full exception stack trace
        cmd.add("-XX:+HeapDumpOnOutOfMemoryError"); // to get fresh hprof file

        // Split on single spaces and added unchecked, so an option whose value contains a space
        // cannot be passed this way.
        final String javaOpts = System.getenv("ABACLIENT_JAVA_OPTS");
        if (StringUtil.isNotEmpty(javaOpts)) {
            Collections.addAll(cmd, javaOpts.split(" "));
        }

        if (mLogAbacusToFile) {
            cmd.add("-Djava.util.logging.config.file=" + FileManager.getAbacusLoggingProperties());
        }

        // Read from the current working directory, split on single spaces and added without
        // validation.
        final File jvmArgs = new File(".", "jvmargs");
        if (jvmArgs.exists()) {
            final String javaOptsFromFile = FileUtil.readStringFromFile(jvmArgs);
            Collections.addAll(cmd, javaOptsFromFile.split(" "));
        }

        // True only for a manual proxy with a user name, which forces the PreMain path below.
        final boolean proxyAuth = setProxySettings(cmd, launchConfig.getBaseUrl());
        addMacAbacusLogo(cmd);
        // PreMain wraps the real main class whenever the trust level is not RootCertifcates or
        // proxy credentials must be supplied.
        final boolean usePreMain =
                globalAbaClient.getTrustManager().getLevel() != TrustLevel.RootCertifcates ||
                        proxyAuth;

        // The G4 and USB home-root properties are passed only when PreMain runs the client.
        if (usePreMain) {
            if (AbaClientFileManager.isAbacusG4Mode()) {
                LOG.log(Level.INFO, "abacusG4 = true");
                cmd.add("-Dabaclient.user.home.root.sub=.abamenu");
            } else if (AbaClientFileManager.isUSBMode()) {
                LOG.log(Level.INFO, "usbmode = true");
                cmd.add("-Dabaclient.user.home.root.usb=" + System.getProperty("abaclient.user.home.root.usb"));
            }
        }

        // The next entry must be the classpath and the one after it the main class; everything
        // after that goes to the application, not the JVM.
        cmd.add("-cp");
        final String mainClass = launchConfig.getMainclass().trim();

        // In the PreMain path the classpath also holds this launcher's own jar, the real class
        // travels as "mainclass=..." and proxy user or PAC arguments follow it.
        if (usePreMain) {
            cmd.add(createJarFileString(launchConfig, true).trim());
            cmd.add(PreMain.class.getName());
            cmd.add("mainclass=" + mainClass);
            if (proxyAuth) {
                setProxyAuthSettings(cmd);
            }
        } else if (OSUtil.isMac()) {
            addPreMainMac(cmd, launchConfig, mainClass);
        } else {
            cmd.add(createJarFileString(launchConfig, false).trim());
            cmd.add(mainClass);
        }

        // Added last so they reach the application after the main class.
        addApplicationArguments(cmd, launchConfig);
        addMacRosetta(cmd, launchConfig);

        startWithProcessBuilder(cmd, abaClientLogFolder, time, closeFile);
    }

    private void addApplicationArguments(final List<String> cmd, @Nonnull final LaunchConfiguration launchConfig) {
        for (final String applicationArgument : launchConfig.getApplicationArguments()) {
            escapeOrValidate(applicationArgument)
                    .ifPresentOrElse(cmd::add, () ->
                    { LOG.log(Level.WARNING, "Invalid application argument: " + applicationArgument); });
        }
    }

    /**
     * Returns false here, so escapeOrValidate never quotes; a subclass can override it to turn on
     * the x& check and space quoting.
     */
    protected boolean escapeSpaces() {
        return false;
    }

    /**
     * Trims the argument and returns empty when it is blank or contains any of ` $ > < ! ; |, or
     * equals exactly "&", "(", ")" or "&&"; otherwise returns the trimmed text, quoted only when
     * escapeSpaces is true and it holds a space. For example " a;b " gives empty, while "-Dx=a b"
     * with escaping on gives -Dx="a b".
     */
    Optional<String> escapeOrValidate(@Nonnull String applicationArgument) {
        final String arg = applicationArgument.trim();

        if (StringUtil.isEmpty(arg)) {
            return Optional.empty();
        }

        if (arg.contains("`")) {
            return Optional.empty();
        }

        if (arg.contains("$")) {
            return Optional.empty();
        }

        if (arg.contains(">")) {
            return Optional.empty();
        }

        if (arg.contains("<")) {
            return Optional.empty();
        }

        if (arg.contains("!")) {
            return Optional.empty();
        }

        if (arg.contains(";")) {
            return Optional.empty();
        }

        if (arg.contains("|")) {
            return Optional.empty();
        }

        if (arg.length() == 1 && "&|".contains(arg)) {
            return Optional.empty();
        }

        if (arg.length() == 2 && "&&||".contains(arg)) {
            return Optional.empty();
        }

        if (arg.length() == 1 && "&(".contains(arg)) {
            return Optional.empty();
        }

        if (arg.length() == 1 && "&)".contains(arg)) {
            return Optional.empty();
        }

        // When escaping is on, any text containing "x&" is also rejected before spaces are quoted.
        if (escapeSpaces()) {
            if (arg.contains("x&")) {
                return Optional.empty();
            }

            if (arg.contains(" ")) {
                return Optional.of(quoteIfNeeded(arg));
            }
        }

        return Optional.of(arg);
    }

    /**
     * With exactly one '=' only the value is quoted: -Dp=My Dir becomes -Dp="My Dir". With several
     * '=' the whole input is wrapped, so "a=b c=d" becomes "\"a=b c=d\"". Input already starting
     * and ending with a quote is left as it is.
     */
    private static String quoteIfNeeded(final String input) {
        final long equalsCount = input.chars().filter(c -> c == '=').count();

        if (equalsCount == 1) {
            final String[] parts = input.split("=", 2);
            String value = parts[1];
            if (value.contains(" ") && (!value.startsWith("\"") || !value.endsWith("\""))) {
                value = "\"" + value + "\"";
            }
            return parts[0] + "=" + value;
        } else if (input.contains(" ") && (!input.startsWith("\"") || !input.endsWith("\""))) {
            return "\"" + input + "\"";
        }
        return input;
    }

    /**
     * Empty here; called after the proxy settings and before the classpath is chosen.
     */
    protected void addMacAbacusLogo(final List<String> cmd) {
    }

    /**
     * Called only on Mac when PreMain is not used; as this does nothing, no classpath or main
     * class follows -cp unless a subclass adds them.
     */
    protected void addPreMainMac(final List<String> cmd, final LaunchConfiguration launchConfig, final String mainClass) {
    }

    /**
     * Empty here; called after the application arguments, just before the process starts.
     */
    protected void addMacRosetta(final List<String> cmd, final LaunchConfiguration launchConfig) throws IOException {
    }

    /**
     * Empty here; called after the proxy password is put into the environment and before the
     * output is redirected.
     */
    protected void addMacProcessEnvironment(final ProcessBuilder pb) { }

    private void startWithProcessBuilder(final List<String> cmd, final File abaClientLogFolder, final String time,
                                         final File closeFile) throws IOException {
        // mask the proxy password before logging the command line
        final List<String> loggedCmd = new ArrayList<>(cmd);
        // A copy is masked so the list handed to the ProcessBuilder keeps its real values.
        loggedCmd.replaceAll(arg -> arg.startsWith("abaclient.proxy.pw=") ? "abaclient.proxy.pw=***" : arg);
        LOG.log(Level.INFO, "start cmd = " + loggedCmd);
        final ProcessBuilder pb = new ProcessBuilder(cmd);
        // Only set when a user is configured, which is the case where setProxySettings returned
        // true and PreMain runs. The password is sent Base64-encoded as UTF-8 bytes.
        if (mProxy instanceof final ManualProxy manualProxy && StringUtil.isNotEmpty(manualProxy.getUser())) {
            // the proxy password for PreMain: other users can read a command line, not the environment
            pb.environment().put(PreMain.PROXY_PW, Base64.getEncoder().encodeToString(manualProxy.getDecryptedPassword().getBytes(StandardCharsets.UTF_8)));
        }
        addMacProcessEnvironment(pb);
        // Log files share the timestamp of the close file, so one launch's files can be matched
        // up.
        pb.redirectError(new File(abaClientLogFolder, "AbacusUlcClient-" + time + ".err.log"));
        pb.redirectOutput(new File(abaClientLogFolder, "AbacusUlcClient-" + time + ".std.log"));

        // The child is never waited for or destroyed here; it keeps running after this method
        // returns.
        final Process p = pb.start();

        final long startNano = System.nanoTime();
        // Polls every 250 ms until the process exits, the close file is gone, the thread is
        // interrupted, or the timeout passes.
        while (!Thread.currentThread().isInterrupted()) {
            if (!p.isAlive()) {
                LOG.log(Level.WARNING, "Abacus ULC client process exited with " + p.exitValue());
                break;
            }
            if (!closeFile.isFile()) {
                LOG.log(Level.INFO, "Splash closed");
                break;
            }

            final long durationNano = System.nanoTime() - startNano;
            // toSeconds truncates, so 5.9 s counts as 5 and the loop gives up only after about 6
            // s.
            if (TimeUnit.NANOSECONDS.toSeconds(durationNano) > 5) {
                LOG.log(Level.INFO, "Splash still open after 5 seconds ; give up");
                break;
            }

            ThreadUtil.sleepSafe(250);
        }
    }

    /**
     * Creates an empty marker file in the log folder and passes its path as
     * ch.abaclient.closeFile; if it cannot be created, the IllegalStateException ends the launch
     * through runProcess.
     */
    private File generateAndAddCloseFile(final List<String> cmd, final File abaClientLogFolder, final String time) {
        final File closeFile = new File(abaClientLogFolder, "AbacusUlcClient-" + time + ".close");

        FileUtil.createNewFile(closeFile);
        if (!closeFile.isFile()) {
            throw new IllegalStateException("Could not create " + closeFile);
        }
        cmd.add("-Dch.abaclient.closeFile=" + closeFile);
        return closeFile;
    }

    private void generateAndAddCloseToken(final List<String> cmd) {
        // A random UUID per launch, logged so it can be matched with the child's log.
        final String closeToken = "abaclient-" + UUID.randomUUID();
        LOG.log(LogLevel.INFO, "Close-Token=" + closeToken);
        cmd.add("-Dch.abaclient.closeToken=" + closeToken);
    }

    /**
     * Builds the classpath value, wrapped in double quotes on Windows. With a cookie it is the
     * folder wildcard of the first jar; otherwise every jar path, joined by ';' on Windows and ':'
     * elsewhere. With withOwnJar the launcher's jar comes last, for example "a.jar:b.jar:own.jar".
     */
    protected String createJarFileString(final LaunchConfiguration launchConfig, final boolean withOwnJar) {
        final JarInfo[] jarInfoFiles = launchConfig.jars();
        final List<File> jarFiles = getJarFiles(jarInfoFiles);

        final StringBuilder stringBuilder = new StringBuilder();
        if (OSUtil.isWindows()) {
            stringBuilder.append("\"");
        }

        if (launchConfig.hasCookie()) {
            // classpath wildcard for the folder of the first jar
            final File jarFile = jarFiles.getFirst();
            final String file = jarFile.getAbsolutePath();
            final String jarFolderWildcard = file.substring(0, file.lastIndexOf(File.separator) + 1) + "*";
            escapeOrValidate(jarFolderWildcard)
                    .ifPresentOrElse(stringBuilder::append, () -> {
                        LOG.log(Level.WARNING, "Invalid cookie: " + jarFolderWildcard);
                    });

            if (withOwnJar) {
                if (OSUtil.isWindows()) {
                    stringBuilder.append(";");
                } else {
                    stringBuilder.append(":");
                }
            }
        } else {
            for (int i = 0; i < jarFiles.size(); i++) {
                final File jarFile = jarFiles.get(i);
                final String jarPath = jarFile.getAbsolutePath();
                escapeOrValidate(jarPath)
                        .ifPresentOrElse(stringBuilder::append, () -> {
                            LOG.log(Level.WARNING, "Invalid jarfile: " + jarPath);
                        });

                // A separator follows every jar except the last, unless the own jar is appended
                // after it.
                final boolean isLastElement = (i == jarFiles.size() - 1);
                if (!isLastElement || withOwnJar) {
                    if (OSUtil.isWindows()) {
                        stringBuilder.append(";");
                    } else {
                        stringBuilder.append(":");
                    }
                }
            }
        }

        if (withOwnJar) {
            stringBuilder.append(getOwnJarPath());
        }

        if (OSUtil.isWindows()) {
            stringBuilder.append("\"");
        }

        return stringBuilder.toString();
    }

    /**
     * On non-Windows, when the first jar's path contains a space, all jars are copied into a temp
     * folder named after that jar's parent folder, which is emptied first. Only the first jar's
     * path is checked. If copying fails, the list is cleared and the jars are used where they are.
     */
    private List<File> getJarFiles(final JarInfo[] jarInfoFiles) {
        final List<File> result = New.list();
        if (!OSUtil.isWindows() && jarInfoFiles.length > 0) {
            final File jarFile = jarInfoFiles[0].jarFile().jarFile();
            if (jarFile.getAbsolutePath().contains(" ")) {
                try {
                    final File tmpDir = AbaClientFileManager.tmpDir(jarFile.getParentFile().getName());
                    FileUtil.deleteContent(tmpDir);
                    for (final JarInfo jarInfo : jarInfoFiles) {
                        final File tempFile = new File(tmpDir, jarInfo.jarFile().jarFile().getName());
                        FileUtil.copy(jarInfo.jarFile().jarFile(), tempFile);
                        result.add(tempFile);
                    }
                    return result;
                } catch (final IOException e) {
                    LOG.log(Level.SEVERE, "copy jar temp folder", e);
                    result.clear(); // the original jars are used instead of the copies
                }
            }
        }

        for (final JarInfo jarInfo : jarInfoFiles) {
            result.add(jarInfo.jarFile().jarFile());
        }

        return result;
    }

    /**
     * Starts the command with the java executable of the chosen JRE. For JRE 11 it adds
     * --illegal-access=warn, or the value of ABACLIENT_JAVA11_ILLEGAL_ACCESS when that is set. It
     * then adds the add-opens arguments and any extras from ABACLIENT_JAVA11_ADD_OPENS split on
     * spaces, ending with the version property.
     */
    private List<String> javaExeStartArgs(final JREVersion version) {
        final List<String> cmd = new ArrayList<>();
        final String javaExePathString = AbaClientFileManager.fileJavaExe(version).toString();
        cmd.add(javaExePathString);

        if (version == JREVersion.JRE_11) {
            final String illegalAccess = System.getenv("ABACLIENT_JAVA11_ILLEGAL_ACCESS");
            if (StringUtil.isNotEmpty(illegalAccess)) {
                cmd.add(illegalAccess);
            } else {
                cmd.add("--illegal-access=warn");
            }
        }

        cmd.addAll(AbaClientUtil.getAddOpensJvmArgs(OSUtil.isWindows()));
        final String addOpens = System.getenv("ABACLIENT_JAVA11_ADD_OPENS");
        if (StringUtil.isNotEmpty(addOpens)) {
            Collections.addAll(cmd, addOpens.split(" "));
        }

        cmd.add("-Dch.abacus.abaclient.version=" + mVersion);
        return cmd;
    }

    /**
     * Looks for the launcher jar first in a system property, then in an environment variable of
     * the same name, then in the code source of PreMain. On a URI failure it shows a dialog and
     * returns an empty string, leaving the classpath ending in a separator.
     */
    private String getOwnJarPath() {
        String ownJar = System.getProperty("ch.abacus.abaclient.launchjar");
        if (ownJar == null) {
            ownJar = System.getenv("ch.abacus.abaclient.launchjar");
        }
        if (ownJar == null) {
            try {
                ownJar = new File(PreMain.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
            } catch (final URISyntaxException e) {
                LOG.log(LogLevel.SEVERE, "launchjar failed", e);
                DialogCenter.showExceptionDialog(e, "launchjar failed");
                return "";
            }
        }

        // spaces are escaped only for the Mac launch script; the process builder takes the path as it is
        return OSUtil.isMac() ? ownJar.replace(" ", "\\ ") : ownJar;
    }

    /**
     * Writes http and https proxy properties for the child. A manual proxy uses its server and
     * port, a system proxy sets useSystemProxies, and for PAC the default ProxySelector is asked
     * about baseURL and the first non-direct proxy with a host is used. The PAC URL itself only
     * decides whether that lookup runs.
     */
    private boolean setProxySettings(final List<String> cmd, final String baseURL) {
        if (mProxy instanceof final ManualProxy manualProxy) {
            cmd.add("-Dhttp.proxyHost=" + manualProxy.getServer());
            cmd.add("-Dhttp.proxyPort=" + manualProxy.getPort());
            cmd.add("-Dhttps.proxyHost=" + manualProxy.getServer());
            cmd.add("-Dhttps.proxyPort=" + manualProxy.getPort());
            cmd.add("-Djdk.http.auth.tunneling.disabledSchemes=\"\"");

            final String nonProxyHosts = manualProxy.nonProxyHosts();
            // nonProxyHosts is written only as the http property and only when not empty.
            if (!nonProxyHosts.isEmpty()) {
                cmd.add("-Dhttp.nonProxyHosts=" + nonProxyHosts);
            }

            return StringUtil.isNotEmpty(manualProxy.getUser());
        } else if (mProxy instanceof SystemProxy) {
            cmd.add("-Djava.net.useSystemProxies=true");
        } else if (mProxy instanceof final PacProxy pacProxy) {
            final String url = pacProxy.getURL();
            if (StringUtil.isNotEmpty(url)) {
                try {
                    // An unparsable baseURL is logged and no PAC proxy properties are added; the
                    // launch goes on.
                    final URI uri = new URI(baseURL);
                    final List<Proxy> proxies =
                            ProxySelector.getDefault().select(uri);
                    if (!proxies.isEmpty()) {
                        final Proxy proxy = proxies.get(0);
                        if (proxy.type() != Proxy.Type.DIRECT &&
                                proxy.address() instanceof final InetSocketAddress socketAddress &&
                                StringUtil.isNotEmpty(socketAddress.getHostString())) {

                            cmd.add("-Dhttp.proxyHost=" + socketAddress.getHostString());
                            cmd.add("-Dhttp.proxyPort=" + socketAddress.getPort());
                            cmd.add("-Dhttps.proxyHost=" + socketAddress.getHostString());
                            cmd.add("-Dhttps.proxyPort=" + socketAddress.getPort());
                            cmd.add("-Djdk.http.auth.tunneling.disabledSchemes=\"\"");
                        }
                    }
                } catch (final URISyntaxException e) {
                    LOG.log(LogLevel.SEVERE, "setProxySettings pac failed", e);
                }
            }
        }
        return false;
    }

    /**
     * Called only in the PreMain path, after the mainclass argument; the user name or PAC URL go
     * as plain PreMain arguments, while the password goes only through the environment in
     * startWithProcessBuilder.
     */
    private void setProxyAuthSettings(final List<String> cmd) {
        if (mProxy instanceof final ManualProxy manualProxy) {
            if (StringUtil.isNotEmpty(manualProxy.getUser())) {
                cmd.add("abaclient.proxy.user=" + manualProxy.getUser());
            }
        } else if (mProxy instanceof final PacProxy pacProxy) {
            if (StringUtil.isNotEmpty(pacProxy.getURL())) {
                cmd.add("abaclient.proxy.pac=" + pacProxy.getURL());
            }
        }
    }

    private void saveShowJavaConsole() {
        getPreferences().putBoolean(CONSOLE_KEY, true);
    }

    /**
     * Uses the user preference node of JavaConsole's package, in a child node named after
     * JavaConsole, so the console reads the same flag.
     */
    private Preferences getPreferences() {
        return Preferences.userNodeForPackage(JavaConsole.class).node(JavaConsole.class.getSimpleName());
    }
}
