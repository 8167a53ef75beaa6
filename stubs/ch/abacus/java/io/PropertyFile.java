// Stand-in for ch.abacus.java.io.PropertyFile of the maker's general library (served by no
// registry): key=value text in java.util.Properties format.
package ch.abacus.java.io;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PropertyFile {
    private static final Logger LOG = Logger.getLogger(PropertyFile.class.getSimpleName());
    private final Properties mProperties = new Properties();

    /** Adds the entries of the stream; bad content or a read error is logged and keeps what was read before it. */
    public void safeRead(InputStream in) {
        try {
            mProperties.load(in);
        } catch (IOException | IllegalArgumentException e) {
            LOG.log(Level.WARNING, "Could not read properties", e);
        }
    }

    /** The value of key, or null. */
    public String get(String key) {
        return mProperties.getProperty(key);
    }
}
