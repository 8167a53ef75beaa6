// Stand-in for ch.abacus.java.AbaClientUtil of the maker's general library (served by no registry):
// helpers for the client's user agent, its folder and the launched client's JVM.
package ch.abacus.java;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public final class AbaClientUtil {
    /** The first server version assumed to ship a browser build for ARM Macs (an assumption of this stand-in). */
    private static final Version FIRST_ARM_BROWSER_VERSION = new Version(2023, 0);

    private AbaClientUtil() {
    }

    /** E.g. "AbaClient/2024.1 (Linux; Java 21.0.2)". */
    public static String createUserAgentString(Version version) {
        return "AbaClient/" + version.getText() + " (" + System.getProperty("os.name") + "; Java "
                + System.getProperty("java.version") + ")";
    }

    /** --add-opens arguments that let the launched client reach JDK internals; on Windows also its AWT toolkit. */
    public static List<String> getAddOpensJvmArgs(boolean windows) {
        List<String> args = new ArrayList<>(List.of(
                "--add-opens=java.base/java.lang=ALL-UNNAMED",
                "--add-opens=java.base/java.util=ALL-UNNAMED",
                "--add-opens=java.desktop/javax.swing=ALL-UNNAMED",
                "--add-opens=java.desktop/sun.awt=ALL-UNNAMED"));
        if (windows) {
            args.add("--add-opens=java.desktop/sun.awt.windows=ALL-UNNAMED");
        }
        return args;
    }

    /** True when the server version is known and not older than the first one with an ARM browser build. */
    public static boolean hasAbacusArmJXBrowser(Version serverVersion) {
        return serverVersion != null && serverVersion.compareTo(FIRST_ARM_BROWSER_VERSION) >= 0;
    }

    public static boolean isMacOSArm64() {
        String arch = System.getProperty("os.arch", "");
        return OSUtil.isMac() && (arch.equals("aarch64") || arch.equals("arm64"));
    }

    /** The same folder as FileUtil.getUserHomeAbacus(). */
    public static File userAbaClientFolder() {
        return FileUtil.getUserHomeAbacus();
    }
}
