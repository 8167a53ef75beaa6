// Stand-in for the embedded browser engine's download callback. Written from its caller, which
// saves a downloaded file and hands it on.
package com.teamdev.jxbrowser.browser.callback;

import java.io.IOException;
import java.io.InputStream;

@FunctionalInterface
public interface DownloadCallback {

    /**
     * Called on the loading thread for an answer sent as attachment: its suggested file name and its
     * content, which is closed when the callback returns.
     */
    void onDownload(String suggestedFileName, InputStream content) throws IOException;
}
