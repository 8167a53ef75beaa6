/*
 * Keeps a per-server folder of downloaded jars in step with a launch configuration.
 * findJarsToDownload deletes unlisted files, reuses jars whose stored info file matches, and
 * returns the rest. downloadJars then fetches those in parallel, records an info file for each
 * one, and validates the whole folder. The ULC jar presence check, MD5 sums and signature check
 * all run in validateJars. A failed presence or signature check deletes the folder.
 */
package ch.abacus.abaclient.client.jarfiles;

import ch.abacus.abaclient.client.lib.AbaClientFileManager;
import ch.abacus.abaclient.client.lib.GlobalAbaClient;
import ch.abacus.abaclient.client.parsing.jarinfo.JarInfo;
import ch.abacus.abaclient.client.parsing.startfile.LaunchConfiguration;
import ch.abacus.abaclient.lib.nls.NlsMap;
import ch.abacus.atk.start.STRGsonFactory;
import ch.abacus.java.FileUtil;
import ch.abacus.java.New;
import ch.abacus.java.Pair;
import ch.abacus.java.StringUtil;
import ch.abacus.java.build.JarValidator;

import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.net.URL;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class JarMaintainer {

    private final static Logger LOG = Logger.getLogger(JarMaintainer.class.getSimpleName());

    /**
     * Leaves one core free and caps the pool at 8 threads. For example, 2 cores give 1 thread, 4
     * cores give 3, and 16 cores give min(8, 15) = 8.
     */
    private static int calcParalellismLevel() {
        var cores = Runtime.getRuntime().availableProcessors();
        int level;
        if (cores <= 2) {
            level = 1;
        } else {
            level = cores - 1;
        }
        return Math.min(8, level);
    }


    public static void downloadJars(
            @Nonnull
            List<JarInfo> jarInfos,
            @Nonnull
            LaunchConfiguration launchConfiguration,
            @Nonnull
            GlobalAbaClient globalAbaClient,
            @Nullable
            String connectionCookies) throws Exception {
        // setup variables
        var jarsFolder = AbaClientFileManager.serverJarsFolder(launchConfiguration.getBaseURI());

        // Create jars folder, if it is not existing
        if (!jarsFolder.exists() && !jarsFolder.mkdirs()) {
            throw new IOException("Could not create folder " + jarsFolder);
        }

        if (jarInfos.isEmpty()) return;

        // The trust manager is set up once, from the first jar's URL only, before any download
        // starts.
        globalAbaClient.setTrustManagerAccordingHandler(launchConfiguration.jarUrl(jarInfos.get(0).jarName()).toURL().toURI(), true);

        // The threads are daemon threads, so a download that hangs cannot keep the JVM alive.
        var executor = Executors.newFixedThreadPool(calcParalellismLevel(), new ThreadFactoryBuilder().setDaemon(true).setNameFormat("download-pool-%d").build());
        var errorHasHappened = false;
        try {
            ExecutorCompletionService<Pair<URL, File>> completionService = new ExecutorCompletionService<>(executor);
            // Maps each URL back to its JarInfo, because the completion service returns results in
            // finish order, not in submit order.
            Map<URL, JarInfo> infoByURL = New.hashMap();
            for (JarInfo jarInfo : jarInfos) {
                var url = launchConfiguration.jarUrl(jarInfo.jarName()).toURL();
                infoByURL.put(url, jarInfo);
                completionService.submit(new DownloadTask(url, jarsFolder, jarInfo.jarName(), connectionCookies));
            }
            // Polls once per submitted jar. A 5-minute timeout gives a null future, which counts
            // as an error, and the loop goes on to the next poll.
            for (int i = 0; i < jarInfos.size(); i++) {
                // wait max 5 minutes for the next download to finish
                Future<Pair<URL, File>> taskResult = completionService.poll(5, TimeUnit.MINUTES);

                if (taskResult == null || taskResult.get() == null) {
                    errorHasHappened = true;
                } else {
                    Pair<URL, File> result = taskResult.get();
                    // A null file is how DownloadTask reports a failed download.
                    if (result.getB() != null) {
                        try {
                            JarInfo jarInfo = infoByURL.get(result.getA());
                            jarInfo.setJarFile(new JarFile(jarInfo.jarName(), result.getB()));
                            // Attaching the JarFile first is required, because updateJarInfoFile
                            // reads jarInfo.jarFile() to find where to write the info file.
                            updateJarInfoFile(jarInfo);
                        } catch (Exception e) {
                            LOG.log(Level.SEVERE, "Error for " + result.getB(), e);
                            errorHasHappened = true;
                        }
                    } else {
                        errorHasHappened = true;
                    }
                }
            }
        } finally {
            // shutdownNow interrupts any download still running, for example after a timeout.
            executor.shutdownNow();
        }
        // Validation runs only when every jar finished and its info file was written.
        if (errorHasHappened) {
            LOG.log(Level.SEVERE, "Unable to download all jars");
            throw new IllegalStateException("Unable to download all jars");
        }
        LOG.log(Level.INFO, "All jars downloaded and checked");
        validateJars(jarsFolder, jarInfos);
    }

    static void validateJars(File jarsFolder, List<JarInfo> jarInfos) throws Exception{
        long time = System.currentTimeMillis();
        LOG.log(Level.INFO, "Validate jar signature");
        boolean hasUlcJar = false;
        ArrayList<String> files = new ArrayList<>();
        // All .jar files in the folder are checked, including any that are not in jarInfos.
        for (File f : FileUtil.listFiles(jarsFolder)) {
            if (f.getName().endsWith(".jar")) {
                files.add(f.getAbsolutePath());
                if (StringUtil.startsWith(f.getName(), "signed_atk_ulc_client")) {
                    hasUlcJar = true;
                }
            }
        }

        // Without a jar whose name starts with "signed_atk_ulc_client", the whole jars folder is
        // deleted before the exception is thrown.
        if (!hasUlcJar) {
            LOG.log(Level.SEVERE, "Non valid Abacus Jar's: no signed_atk_ulc_client.jar");
            FileUtil.deleteRecursive(jarsFolder);
            throw new Exception("Non valid Abacus Jar's: no signed_atk_ulc_client.jar");
        }

        validateMD5(jarInfos);

        // The signature check is skipped when DISABLE_VALID_ABACUS_CODE is set to a non-empty
        // value. A failed check deletes the whole folder.
        if (StringUtil.isEmpty(System.getenv("DISABLE_VALID_ABACUS_CODE"))) {
            if (!JarValidator.isValidAbacusCode(files.toArray(new String[files.size()]))) {
                FileUtil.deleteRecursive(jarsFolder);
                LOG.log(Level.SEVERE, "Non valid Abacus Jar's");
                throw new Exception("Non valid Abacus Jar's");
            } else {
                // Elapsed time is logged in whole seconds through integer division; 2500 ms logs
                // as 2.
                LOG.log(Level.INFO, "Validate jar signature time = " + (System.currentTimeMillis()-time)/1000);
            }
        }
    }

    static void validateMD5(List<JarInfo> jarInfos) throws Exception  {
        for (JarInfo jarInfo : jarInfos) {
            // Every jar must already have an attached, existing file, whether it was reused or
            // just downloaded.
            if (jarInfo.jarFile() == null || jarInfo.jarFile().jarFile() == null || !jarInfo.jarFile().jarFile().exists()) {
                throw new Exception(new Exception(NlsMap.getNlsText("JAR_DATEI_WURDE_NICHT_GEFUNDEN_1", jarInfo.jarName())));
            }

            String md5Hash = jarInfo.md5Hash();
            // An empty hash, or one that starts with "_", is not compared. Only the file-exists
            // check above applies to such jars.
            if (StringUtil.isNotEmpty(md5Hash) && !md5Hash.startsWith("_")) {
                try {
                    if (!StringUtil.equals(md5Hash, FileUtil.md5(jarInfo.jarFile().jarFile()))) {
                        throw new Exception("MD5 check failed, non valid jar: " + jarInfo.jarName());
                    }
                } catch (IOException e) {
                    throw new Exception("MD5 check failed, non valid jar: " + jarInfo.jarName());
                }
            }
        }
    }

    public static List<JarInfo> findJarsToDownload(LaunchConfiguration launchConfiguration) throws Exception {
        var jarsFolder = AbaClientFileManager.serverJarsFolder(launchConfiguration.getBaseURI());
        // Cleanup runs first, so files that no listed jar accounts for are removed before the
        // existence checks below.
        cleanUpJars(jarsFolder, launchConfiguration.jars());

        List<JarInfo> result = New.list();
        for (JarInfo jarInfo : launchConfiguration.jars()) {
            var outputFile = fileInFolder(jarsFolder, jarInfo.jarName());
            if (!outputFile.exists()) {
                result.add(jarInfo);
            } else {
                // Now try to read the info file
                var infoFile = AbaClientFileManager.infoFileFromJarFile(outputFile);
                // A jar with no info file is deleted and queued to be downloaded again.
                if (!infoFile.exists()) {
                    FileUtil.delete(outputFile);
                    result.add(jarInfo);
                } else {
                    JarInfo jarInfoFromFile = getJarInfo(infoFile);
                    // A jar is reused only when the stored info parses and equals the requested
                    // JarInfo. A parse failure gives null here and counts as a mismatch.
                    if (jarInfoFromFile != null && jarInfo.equals(jarInfoFromFile)) {
                        jarInfo.setJarFile(new JarFile(jarInfo.jarName(), outputFile));
                        // The last-usage time is refreshed on the copy read from disk and written
                        // back to the info file.
                        jarInfoFromFile.setLastUsage(LocalDateTime.now());
                        FileUtil.writeStringToFileUTF8(infoFile.getAbsolutePath(), STRGsonFactory.createGson().toJson(jarInfoFromFile));
                    } else {
                        // Only the info file is removed here; the old jar stays in place until the
                        // new download writes to the same path.
                        FileUtil.delete(infoFile);
                        result.add(jarInfo);
                    }
                }
            }
        }
        return result;
    }

    /**
     * This rule is the same as DownloadTask's: names that resolve to the folder or outside it
     * throw. For example, "../a.jar" is rejected.
     */
    private static File fileInFolder(File folder, String name) throws IOException {
        File file = new File(folder, name);
        var canonicalFolder = folder.getCanonicalFile().toPath();
        var canonicalFile = file.getCanonicalFile().toPath();
        if (canonicalFile.equals(canonicalFolder) || !canonicalFile.startsWith(canonicalFolder)) {
            throw new IOException("Invalid jar name: " + name);
        }
        return file;
    }

    @Nullable
    private static JarInfo getJarInfo(File infoFile) throws Exception {
        try (Reader reader = STRGsonFactory.readerFromFile(infoFile)) {
            return STRGsonFactory.createGson().fromJson(reader, JarInfo.class);
        } catch (Exception e) {
            return null;
        }
    }

    private static void cleanUpJars(File jarsFolder, JarInfo[] jars) {
        for (File f : FileUtil.listFiles(jarsFolder)) {
            if (!containsFile(jars, f)) {
                // The boolean result of delete is ignored, so a file that cannot be deleted stays
                // without an error.
                f.delete();
            }
        }
    }

    private static boolean containsFile(JarInfo[] jars, File f) {
        for (JarInfo jarInfo : jars) {
            // Whether a file is kept depends entirely on how JarInfo.equals treats a File
            // argument.
            if (jarInfo.equals(f)) {
                return true;
            }
        }
        return false;
    }

    public static void updateJarInfoFile(@Nonnull JarInfo jarInfo) throws IOException {
        // Requires jarInfo to have a JarFile attached; the info file path is derived from that
        // jar's path.
        File infoFile = AbaClientFileManager.infoFileFromJarFile(jarInfo.jarFile().jarFile());
        if (!infoFile.exists() && !infoFile.createNewFile()) {
            throw new IOException("Could not create " + infoFile);
        }
        // The last-usage time is set to now on each write, both after a download and through the
        // reuse path.
        jarInfo.setLastUsage(LocalDateTime.now());
        Gson gson = STRGsonFactory.createGson();
        FileUtil.writeStringToFileUTF8(infoFile.getAbsolutePath(), gson.toJson(jarInfo));

    }
}
