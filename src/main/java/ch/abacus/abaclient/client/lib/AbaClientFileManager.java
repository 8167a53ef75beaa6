/*
 * Finds the javaws executable and prunes cached server jar files. The lookup tries the JRE that
 * the Windows registry names as current, then JAVA_HOME. Each candidate folder is turned into bin
 * plus the javaws name, and it is accepted only if that file exists. Pruning walks every jar under
 * the server jar folder and reads the companion info file as JSON. It deletes the jar, plus any
 * info file, when the info is missing, empty, has no last usage, or is older than the cutoff, and
 * then removes subfolders left empty.
 */
package ch.abacus.abaclient.client.lib;

import ch.abacus.abaclient.client.parsing.jarinfo.JarInfo;
import ch.abacus.abaclient.lib.FileManager;
import ch.abacus.atk.start.STRGsonFactory;
import ch.abacus.java.FileUtil;
import ch.abacus.java.StringUtil;
import ch.abacus.java.WindowsRegistry;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.io.FileUtils;

public class AbaClientFileManager extends FileManager {

    private static final Logger LOG = Logger.getLogger(AbaClientFileManager.class.getSimpleName());

    /**
     * Opened under the system hive; its CurrentVersion value names a subkey whose JavaHome value
     * holds the JRE folder.
     */
    private static final String REGISTRY_KEY_JRE = "SOFTWARE\\JavaSoft\\Java Runtime Environment";

    /**
     * Private because all members are static, so no instance is ever needed.
     */
    private AbaClientFileManager() {
    }

    /**
     * Return null if not found.
     * Returns the file to call "java ws" from.
     * The java installation directory is looked up in the following locations:
     * <ol>
     * <li>registry = key HKEY_LOCAL_MACHINE\SOFTWARE\JavaSoft\Java Runtime Environment
     * <li>environment variable JAVA_HOME
     * </ol>
     */
    @Nullable
    public static File fileJavawsExe() {
        // The registry is tried before JAVA_HOME, so a registered current JRE wins even when
        // JAVA_HOME points elsewhere.
        File javawsExe = fileJavawsExeRegistry();
        if (javawsExe != null && javawsExe.exists()) {
            return javawsExe;
        }
        javawsExe = fileJavawsExeJAVAHOME();
        if (javawsExe != null && javawsExe.exists()) {
            return javawsExe;
        }
        return null;
    }

    @Nullable
    private static File fileJavawsExeJAVAHOME() {
        String javaHome = System.getenv("JAVA_HOME");
        // An empty JAVA_HOME is treated the same as an unset one.
        if (javaHome != null && !javaHome.isEmpty()) {
            return addJavaWSToMainFolder(javaHome);
        }

        return null;
    }

    @Nullable
    private static File fileJavawsExeRegistry() {
        WindowsRegistry.Key keyMain = WindowsRegistry.openSystemKeyRead(REGISTRY_KEY_JRE);
        if (keyMain == null) {
            return null;
        }

        String currentJavaVersion = WindowsRegistry.readString(keyMain, "CurrentVersion", null);

        // The key is closed before the value is checked, so it is released on both the empty and
        // the non-empty path.
        WindowsRegistry.closeKey(keyMain);
        if (StringUtil.isEmpty(currentJavaVersion)) {
            return null;
        }

        // A CurrentVersion value V gives the subkey REGISTRY_KEY_JRE followed by a backslash and
        // V.
        String newRegistryKeyVersion = REGISTRY_KEY_JRE + "\\" + currentJavaVersion;
        WindowsRegistry.Key keyJREVersion = WindowsRegistry.openSystemKeyRead(newRegistryKeyVersion);

        if (keyJREVersion == null) {
            return null;
        }

        String currentJavaPath = WindowsRegistry.readString(keyJREVersion, "JavaHome", null);
        WindowsRegistry.closeKey(keyJREVersion);
        if (StringUtil.isEmpty(currentJavaPath)) {
            return null;
        }

        return addJavaWSToMainFolder(currentJavaPath);
    }

    @Nullable
    private static File addJavaWSToMainFolder(@Nonnull String mainFolder) {
        File javaBinDir = new File(mainFolder, "bin");
        // For a main folder F this gives F/bin/<javawsExecutableName()>, and it yields null when
        // that file is absent.
        File javaWSFile = new File(javaBinDir, javawsExecutableName());

        return javaWSFile.exists() ? javaWSFile : null;
    }

    /**
     * When daysToKeepJarFiles is zero or less, only abavm jars are pruned, and those always use a
     * fixed 3-day cutoff. Any exception ends the whole run and is logged as a warning, while files
     * already deleted stay deleted.
     */
    public static void deleteOldJars(int daysToKeepJarFiles) {
        try {
            // Listed in full first: a lazy walk fails on the info files that the loop deletes.
            Iterator<File> jarFiles = FileUtils.listFiles(serverJarsMainFolder(), new String[]{"jar"}, true).iterator();
            while (jarFiles.hasNext()) {
                File jarFile = jarFiles.next();
                // The match is case-insensitive on the immediate parent folder, so a jar inside
                // "AbaVM_x" counts as abavm.
                boolean abavm = jarFile.getParentFile().getName().toLowerCase().startsWith("abavm");

                if (!abavm && daysToKeepJarFiles <= 0) {
                    continue;
                }

                File infoFile = infoFileFromJarFile(jarFile);
                // With no info file there is nothing else to remove, so only the jar is deleted.
                if (!infoFile.exists()) {
                    LOG.log(Level.INFO, "deleting " + jarFile.getName() + " because missing jarinfo file.");
                    deleteFile(jarFile);
                } else {
                    JarInfo jarInfo;
                    try (BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(new FileInputStream(infoFile), StandardCharsets.UTF_8))) {
                        jarInfo = STRGsonFactory.createGson().fromJson(bufferedReader, JarInfo.class);
                    }
                    // an empty info file gives null
                    if (jarInfo == null || jarInfo.lastUsage() == null) {
                        // A missing lastUsage is handled like an empty file: both the info file
                        // and the jar go.
                        LOG.log(Level.INFO, "deleting " + jarFile.getName() + " because missing last usage date.");
                        deleteFile(infoFile);
                        deleteFile(jarFile);
                    } else {
                        LocalDateTime lastedDateToKeepJarFile;
                        // With days = 30, an abavm jar still uses now minus 3 days, while a
                        // non-abavm jar last used 31 days ago is deleted.
                        if (abavm) {
                            lastedDateToKeepJarFile = LocalDateTime.now().minusDays(3);
                        } else {
                            lastedDateToKeepJarFile = LocalDateTime.now().minusDays(daysToKeepJarFiles);
                        }

                        // isBefore is strict, so a last usage exactly at the cutoff keeps the jar.
                        if (jarInfo.lastUsage().isBefore(lastedDateToKeepJarFile)) {
                            LOG.log(Level.INFO, "deleting " + jarFile.getName() + " because last usage is long ago.");
                            deleteFile(infoFile);
                            deleteFile(jarFile);
                        }
                    }
                }
            }

            // This runs after the jar pass, so folders that pass emptied are removed too; only
            // direct children of the main folder are checked.
            for (File jarDir : FileUtil.listFiles(serverJarsMainFolder())) {
                if (jarDir.isDirectory() && FileUtil.isEmptyDir(jarDir)) {
                    deleteFile(jarDir);
                }
            }

        } catch (Exception e) {
            LOG.log(Level.WARNING, "Unable to delete old jars", e);
        }
    }

}
