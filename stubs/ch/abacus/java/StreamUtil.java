// Stand-in for ch.abacus.java.StreamUtil of the maker's general library (served by no registry).
package ch.abacus.java;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class StreamUtil {
    private static final Logger LOG = Logger.getLogger(StreamUtil.class.getSimpleName());

    private StreamUtil() {
    }

    /** Copies in to out until the end of in; closes neither. */
    public static void copyStream(InputStream in, OutputStream out) throws IOException {
        in.transferTo(out);
        out.flush();
    }

    /** Closes c if it is not null; a failure is only logged. */
    public static void close(Closeable c) {
        if (c == null) {
            return;
        }
        try {
            c.close();
        } catch (IOException e) {
            LOG.log(Level.WARNING, "close failed", e);
        }
    }
}
