// Stand-in for ch.abacus.java.SystemUtil of the maker's general library (served by no registry).
package ch.abacus.java;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

public final class SystemUtil {
    private static final DateTimeFormatter TIME_STAMP = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss-SSS");

    private SystemUtil() {
    }

    /** The current local time as text usable in a file name, e.g. 20240131-142501-007. */
    public static String getTimeStamp() {
        return LocalDateTime.now().format(TIME_STAMP);
    }
}
