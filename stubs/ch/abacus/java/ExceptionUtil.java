// Stand-in for ch.abacus.java.ExceptionUtil of the maker's general library (served by no registry).
package ch.abacus.java;

import java.io.PrintWriter;
import java.io.StringWriter;

public final class ExceptionUtil {
    private ExceptionUtil() {
    }

    /** The stack trace of t as printed by printStackTrace. */
    public static String stackTrace(Throwable t) {
        StringWriter writer = new StringWriter();
        t.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }
}
