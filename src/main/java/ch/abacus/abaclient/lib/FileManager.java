/*
 * Computes the program's paths from two roots. programFolder, found from where this class was
 * loaded, holds the bundled runtimes, jrerun, g4jars and the Mac icon. userFolder, under
 * AbaClientUtil.userAbaClientFolder, holds settings, logs, server jars, browser data and temp
 * files. Most methods only build File objects; tmpDir creates folders, and
 * getAbacusLoggingProperties writes a file when it is missing. The G4 and USB modes are read from
 * system properties that PreMain also reads.
 */
package ch.abacus.abaclient.lib;

import ch.abacus.java.AbaClientUtil;
import ch.abacus.java.FileUtil;
import ch.abacus.java.OSUtil;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The files and folders of the program. The program folder is the folder of the running jar; the
 * user folder lies in the user's abacus home.
 */
public class FileManager {

    private static final Logger LOG = Logger.getLogger(FileManager.class.getSimpleName());

    protected FileManager() {
    }

    /**
     * The folder in which the program's jar (or classes folder) lies.
     */
    public static File programFolder() {
        try {
            // The code source is the jar, or the classes folder when run unpacked, and its parent
            // is returned. The path is made absolute first so that getParentFile is not null for a
            // relative path.
            return new File(FileManager.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getAbsoluteFile().getParentFile();
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The program's folder in the user's abacus home: settings, logs, jars and temp files.
     */
    public static File userFolder() {
        return new File(AbaClientUtil.userAbaClientFolder(), "abaclient");
    }

    public static boolean isAbacusG4Mode() {
        // True only for the sub folder .abamenu. A missing property gives false.
        return ".abamenu".equals(System.getProperty("abaclient.user.home.root.sub"));
    }

    public static boolean isUSBMode() {
        // Any value counts, even an empty one.
        return System.getProperty("abaclient.user.home.root.usb") != null;
    }

    public static File getJreRun() {
        return new File(programFolder(), "jrerun");
    }

    public static boolean isJRERunner() {
        // True when jrerun exists, as either a file or a folder.
        return getJreRun().exists();
    }

    /**
     * The jars that a G4 installation brings along, null when there are none.
     */
    @Nullable
    public static File getLocalG4JarFolder() {
        File folder = new File(programFolder(), "g4jars");
        return folder.isDirectory() ? folder : null;
    }

    public static File jnlpAllow() {
        return new File(userFolder(), "jnlp.allow");
    }

    public static File fileJavaExe(@Nonnull JREVersion version) {
        // Example: JRE_17 on Windows gives <program folder>/jre17/bin/java.exe. Other systems get
        // java.
        return new File(programFolder(), "jre" + version.getMajor() + File.separator + "bin" + File.separator + (OSUtil.isWindows() ? "java.exe" : "java"));
    }

    /**
     * The logging configuration of the started client, written when missing: it logs into the log
     * folder.
     */
    public static File getAbacusLoggingProperties() throws IOException {
        File file = new File(userFolder(), "logging.properties");
        // Written only when missing, so an edited file is kept.
        if (!file.exists()) {
            // Backslashes become slashes because the properties format reads a backslash as an
            // escape. %g is the FileHandler generation, so with a limit of 5000000 bytes and a
            // count of 3 the log rotates through AbacusClient0.log to AbacusClient2.log.
            String pattern = new File(userFolder(), "AbacusClient%g.log").getAbsolutePath().replace("\\", "/");
            FileUtil.writeStringToFileUTF8(file.getAbsolutePath(), "handlers=java.util.logging.FileHandler\n.level=INFO\n"
                    + "java.util.logging.FileHandler.pattern=" + pattern + "\njava.util.logging.FileHandler.limit=5000000\n"
                    + "java.util.logging.FileHandler.count=3\njava.util.logging.FileHandler.formatter=java.util.logging.SimpleFormatter\n");
        }
        return file;
    }

    public static File serverJarsMainFolder() {
        return new File(userFolder(), "jars");
    }

    /**
     * One folder per server, named by host and port only.
     */
    public static File serverJarsFolder(@Nonnull URI uri) {
        // Example: host Srv with port 8443 gives srv_8443, and with no port gives srv. A URI
        // without a host makes getHost return null, and this line throws.
        String name = uri.getHost().toLowerCase() + (uri.getPort() != -1 ? "_" + uri.getPort() : "");
        return new File(serverJarsMainFolder(), name);
    }

    public static File infoFileFromJarFile(@Nonnull File jarFile) {
        // Example: a.jar gives a.jarinfo beside it.
        return new File(jarFile.getPath() + "info");
    }

    public static File tmpFile(String prefix, boolean deleteOnExit) throws IOException {
        // The empty name makes tmpDir return the tmp folder itself. A null suffix makes the JDK
        // use .tmp.
        File file = File.createTempFile(prefix, null, tmpDir(""));
        if (deleteOnExit) {
            file.deleteOnExit();
        }
        return file;
    }

    public static File tmpDir(String name) throws IOException {
        File folder = new File(new File(userFolder(), "tmp"), name);
        // Creates missing parents too. An existing folder is returned as is.
        if (!folder.isDirectory() && !folder.mkdirs()) {
            throw new IOException("Could not create " + folder);
        }
        return folder;
    }

    public static File browserDataFolder(@Nonnull URI uri) {
        // Keyed by host only, unlike serverJarsFolder, so all ports on one host share a folder.
        return new File(new File(userFolder(), "browser"), uri.getHost().toLowerCase());
    }

    public static File macAbacusLogo() {
        return new File(programFolder(), "abacus.icns");
    }

    public static String javawsExecutableName() {
        return OSUtil.isWindows() ? "javaws.exe" : "javaws";
    }

    public static void deleteFile(@Nonnull File file) {
        // A failed delete, or a missing file, is only logged, never thrown.
        if (!file.delete()) {
            LOG.log(Level.WARNING, "Could not delete " + file);
        }
    }
}
