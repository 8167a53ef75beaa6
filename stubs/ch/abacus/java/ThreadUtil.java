// Stand-in for ch.abacus.java.ThreadUtil of the maker's general library (served by no registry).
package ch.abacus.java;

public final class ThreadUtil {
    private ThreadUtil() {
    }

    /** Sleeps; an interrupt keeps the thread's interrupt flag and ends the caller with an unchecked exception. */
    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException("Interrupted", e);
        }
    }

    /** Sleeps; an interrupt only ends the sleep early and keeps the thread's interrupt flag. */
    public static void sleepSafe(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
