// Stand-in for ch.abacus.java.LogLevel of the maker's general library (served by no registry):
// the log levels the client uses, as java.util.logging levels.
package ch.abacus.java;

import java.util.logging.Level;

public final class LogLevel {
    public static final Level INFO = Level.INFO;
    public static final Level SEVERE = Level.SEVERE;

    private LogLevel() {
    }
}
