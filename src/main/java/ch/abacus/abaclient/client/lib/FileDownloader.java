/*
 * Downloads a URL into a file and rejects an empty result. When a cookie is given, it sends it as
 * a Cookie header over an HttpURLConnection; otherwise it transfers the bytes through a channel
 * from url.openStream().
 */
package ch.abacus.abaclient.client.lib;

import ch.abacus.java.StreamUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public final class FileDownloader {

    /**
     * retFile is created or overwritten, and when the empty check fails, the zero-length file
     * remains on disk.
     */
    public static void downloadFile(@Nonnull URL url, @Nonnull File retFile, @Nullable String connectionCookie) throws IOException {
        if (connectionCookie != null) {
            HttpURLConnection con = (HttpURLConnection) url.openConnection();
            con.setRequestProperty("Cookie", connectionCookie);
            try (InputStream is = con.getInputStream();
                 OutputStream os = new FileOutputStream(retFile)) {
                StreamUtil.copyStream(is, os);
            }
        } else {
            try (ReadableByteChannel channel = Channels.newChannel(url.openStream());
                 FileOutputStream fout = new FileOutputStream(retFile)) {
                // Long.MAX_VALUE lets the transfer run, starting at position 0, until the source
                // stream ends.
                fout.getChannel().transferFrom(channel, 0, Long.MAX_VALUE);
            }
        }
        // The check covers both branches, so a successful but empty response still fails.
        if (retFile.length() == 0) {
            throw new IOException("Downloaded Jar file is empty: " + retFile.getAbsolutePath());
        }
    }

}
