// Stand-in for ch.abacus.java.Version of the maker's general library (served by no registry):
// a "major.minor" version number, compared by major, then minor.
package ch.abacus.java;

public final class Version implements Comparable<Version> {
    private final int mMajor;
    private final int mMinor;

    public Version(int major, int minor) {
        mMajor = major;
        mMinor = minor;
    }

    /** "17" gives 17.0, "2024.1" gives 2024.1; parts after the second are ignored. */
    public static Version parse(String text) {
        String[] parts = text.trim().split("\\.");
        return new Version(Integer.parseInt(parts[0]), parts.length > 1 ? Integer.parseInt(parts[1]) : 0);
    }

    public int getMajor() {
        return mMajor;
    }

    public String getText() {
        return mMajor + "." + mMinor;
    }

    @Override
    public int compareTo(Version other) {
        int result = Integer.compare(mMajor, other.mMajor);
        return result != 0 ? result : Integer.compare(mMinor, other.mMinor);
    }
}
