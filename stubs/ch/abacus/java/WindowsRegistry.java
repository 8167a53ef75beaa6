// Stand-in for ch.abacus.java.WindowsRegistry of the maker's general library (served by no registry):
// reads string values of a HKEY_LOCAL_MACHINE key through the "reg query" command; finds nothing off Windows.
package ch.abacus.java;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class WindowsRegistry {
    private static final Logger LOG = Logger.getLogger(WindowsRegistry.class.getSimpleName());

    /** An opened key: its string values, read when it was opened. */
    public static final class Key {
        private final Map<String, String> mValues;

        private Key(Map<String, String> values) {
            mValues = values;
        }
    }

    private WindowsRegistry() {
    }

    /** The key below HKEY_LOCAL_MACHINE, or null when it is missing or not on Windows. */
    public static Key openSystemKeyRead(String path) {
        if (!OSUtil.isWindows()) {
            return null;
        }
        try {
            Process p = new ProcessBuilder("reg", "query", "HKLM\\" + path).redirectErrorStream(true).start();
            String output = new String(p.getInputStream().readAllBytes(), Charset.defaultCharset());
            if (p.waitFor() != 0) {
                return null;
            }
            // value lines: "    <name>    REG_SZ    <data>"
            Map<String, String> values = new HashMap<>();
            for (String line : output.split("\\R")) {
                String[] parts = line.trim().split(" {4}", 3);
                if (parts.length == 3 && (parts[1].equals("REG_SZ") || parts[1].equals("REG_EXPAND_SZ"))) {
                    values.put(parts[0], parts[2]);
                }
            }
            return new Key(values);
        } catch (IOException e) {
            LOG.log(Level.WARNING, "reg query failed for " + path, e);
            return null;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        }
    }

    /** The string value name of the key, or defaultValue when it has none. */
    public static String readString(Key key, String name, String defaultValue) {
        return key == null ? defaultValue : key.mValues.getOrDefault(name, defaultValue);
    }

    /** Nothing stays open: the values were read by openSystemKeyRead. */
    public static void closeKey(Key key) {
    }
}
