/*
 * Downloads one jar into a target folder as a Callable, for use in a thread pool. It returns a
 * pair of the source URL and the written file. On any failure the file is null, so the caller can
 * match each result to its request even when a download fails.
 */
package ch.abacus.abaclient.client.jarfiles;

import ch.abacus.abaclient.client.lib.FileDownloader;
import ch.abacus.java.Pair;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.concurrent.Callable;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.Nullable;

class DownloadTask implements Callable<Pair<URL, File>> {
    private final URL mURL;
    private final File mTargetFolder;
    private final String mTargetName;
    private final String mConnectionCookie;
    private final static Logger LOG = Logger.getLogger(DownloadTask.class.getSimpleName());

    /**
     * connectionCookie may be null and is passed on unchanged to FileDownloader.
     */
    DownloadTask(URL url, File targetFolder, String targetName, @Nullable String connectionCookie) {
        mURL = url;
        mTargetFolder = targetFolder;
        mTargetName = targetName;
        mConnectionCookie = connectionCookie;
    }

    @Override
    public Pair<URL, File> call() {
        try {
            LOG.log(Level.INFO, "Downloading jar-file: " + mURL);
            File targetFile = fileInFolder(mTargetFolder, mTargetName);
            FileDownloader.downloadFile(mURL, targetFile, mConnectionCookie);
            return new Pair<>(mURL, targetFile);
        } catch (Exception e) {
            LOG.log(Level.SEVERE, "Error downloading " + mURL, e);
            return new Pair<>(mURL, null);
        }
    }

    /**
     * Rejects any name that resolves, after canonicalisation, to the folder itself or to a place
     * outside it. For example, "../x.jar" or "" both throw, while "a.jar" returns folder/a.jar.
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
}
