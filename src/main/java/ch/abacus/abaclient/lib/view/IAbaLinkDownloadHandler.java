package ch.abacus.abaclient.lib.view;

import java.io.File;

import javax.annotation.Nonnull;

/**
 * Receives the file that a browser window downloaded (saved to a temp file).
 */
public interface IAbaLinkDownloadHandler {

    /**
     * The handler decides itself whether the file is a link file it can open.
     */
    void handleFile(@Nonnull File file);
}
