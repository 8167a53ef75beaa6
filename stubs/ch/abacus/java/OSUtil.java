// Stand-in for ch.abacus.java.OSUtil of the maker's general library (served by no registry):
// the operating system, from the os.name property.
package ch.abacus.java;

public final class OSUtil {
    private OSUtil() {
    }

    public static boolean isWindows() {
        return osName().startsWith("windows");
    }

    public static boolean isMac() {
        return osName().startsWith("mac");
    }

    private static String osName() {
        return System.getProperty("os.name", "").toLowerCase();
    }
}
