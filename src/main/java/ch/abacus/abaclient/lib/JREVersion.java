/*
 * Maps a Java major version to a bundled runtime. getJREVersion returns the matching constant,
 * isJRESupported tells whether one exists, and FileManager.fileJavaExe builds the java path from
 * getMajor.
 */
package ch.abacus.abaclient.lib;

import javax.annotation.Nullable;

/**
 * The Java runtimes that come with the program, in the folders jre11 and jre17 beside it.
 */
public enum JREVersion {
    JRE_11(11), JRE_17(17);

    private final int mMajor;

    JREVersion(int major) {
        mMajor = major;
    }

    public int getMajor() {
        return mMajor;
    }

    @Nullable
    public static JREVersion getJREVersion(int major) {
        // Example: 17 gives JRE_17, and 8 gives null.
        for (JREVersion version : values()) {
            if (version.mMajor == major) {
                return version;
            }
        }
        return null;
    }

    public static boolean isJRESupported(int major) {
        return getJREVersion(major) != null;
    }
}
