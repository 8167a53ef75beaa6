/*
 * Serves the program's texts. The properties are loaded once when the class is initialised, and
 * getNlsText looks up a key and fills its placeholders with MessageFormat.
 */
package ch.abacus.abaclient.lib.nls;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.Nonnull;

/**
 * The German texts of the program, read from nls.properties (UTF-8) beside this class.
 */
public final class NlsMap {

    private static final Logger LOG = Logger.getLogger(NlsMap.class.getSimpleName());

    /**
     * A missing or unreadable file leaves this empty, so every lookup returns its key.
     */
    private static final Properties TEXTS = loadTexts();

    private NlsMap() {
    }

    /**
     * Returns the text of the key with {0}, {1}, ... filled by the params; the key itself when there is no text.
     */
    @Nonnull
    public static String getNlsText(@Nonnull String key, String... params) {
        final String text = TEXTS.getProperty(key);
        if (text == null) {
            LOG.log(Level.WARNING, "No text for key " + key);
            return key;
        }
        // Without params the text comes back raw. With params, MessageFormat also treats a single
        // quote as quoting, so an apostrophe in the text is dropped. Example: {0} Dateien with 3
        // gives 3 Dateien.
        if (params.length == 0) {
            return text;
        }
        return MessageFormat.format(text, (Object[]) params);
    }

    private static Properties loadTexts() {
        final Properties texts = new Properties();
        try (InputStream in = NlsMap.class.getResourceAsStream("nls.properties")) {
            if (in == null) {
                LOG.log(Level.SEVERE, "nls.properties not found");
            } else {
                // Read as UTF-8, since Properties.load on a stream would use ISO-8859-1.
                texts.load(new InputStreamReader(in, StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            LOG.log(Level.SEVERE, "nls.properties could not be read", e);
        }
        return texts;
    }
}
