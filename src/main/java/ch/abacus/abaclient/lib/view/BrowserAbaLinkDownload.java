/*
 * Registers a browser download callback that writes each downloaded file to a temp file and passes
 * it to an IAbaLinkDownloadHandler. The callback is the only place the file is written; the
 * handler decides what to do with it.
 */
package ch.abacus.abaclient.lib.view;

import ch.abacus.abaclient.lib.FileManager;
import ch.abacus.java.FileUtil;

import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.browser.callback.DownloadCallback;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.Nonnull;

/**
 * Hands the files that a browser downloads (the link file after a login) to a handler.
 */
public final class BrowserAbaLinkDownload {

    private static final Logger LOG = Logger.getLogger(BrowserAbaLinkDownload.class.getSimpleName());

    private BrowserAbaLinkDownload() {
    }

    /**
     * Every download of the browser is saved to a temp file that keeps the extension of its
     * suggested name, and handed to the handler on the loading thread.
     */
    public static void addDownloadListener(@Nonnull Browser browser, @Nonnull IAbaLinkDownloadHandler handler) {
        browser.set(DownloadCallback.class, (suggestedFileName, content) -> {
            String extension = FileUtil.getExtensionFromName(suggestedFileName);
            // An empty extension passes a null suffix, and createTempFile then uses ".tmp";
            // "x.abalink" gives a name ending in ".abalink".
            File file = File.createTempFile("download", extension.isEmpty() ? null : "." + extension, FileManager.tmpDir(""));
            // REPLACE_EXISTING is needed because createTempFile has already created the empty
            // file; without it, the copy would fail with FileAlreadyExistsException.
            Files.copy(content, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            LOG.log(Level.INFO, "Downloaded " + suggestedFileName + " to " + file.getAbsolutePath());
            handler.handleFile(file);
        });
    }
}
