// Stand-in for ch.abacus.java.TimeKeeper of the maker's general library (served by no registry):
// measures the time since its start.
package ch.abacus.java;

public final class TimeKeeper {
    private final long mStartNanos;

    private TimeKeeper(long startNanos) {
        mStartNanos = startNanos;
    }

    public static TimeKeeper fromNow() {
        return new TimeKeeper(System.nanoTime());
    }

    /** Milliseconds since the start. */
    public long getAge() {
        return (System.nanoTime() - mStartNanos) / 1_000_000;
    }
}
