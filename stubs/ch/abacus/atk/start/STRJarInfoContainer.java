// Stand-in for the maker's start-file container of one jar (name and MD5 hash), as the client's
// start parameters and jar info files carry it. Written from its callers (JarInfo, JarMaintainer).
package ch.abacus.atk.start;

import java.util.Objects;

public class STRJarInfoContainer {

    protected String mJarName;
    protected String mMd5Hash;

    public STRJarInfoContainer(String jarName, String md5Hash) {
        mJarName = jarName;
        mMd5Hash = md5Hash;
    }

    public String jarName() {
        return mJarName;
    }

    public String md5Hash() {
        return mMd5Hash;
    }

    /** Equal when name and hash are equal; JarMaintainer compares a cached info with the server's this way. */
    @Override
    public boolean equals(Object other) {
        return other instanceof STRJarInfoContainer container && Objects.equals(mJarName, container.mJarName)
                && Objects.equals(mMd5Hash, container.mMd5Hash);
    }

    @Override
    public int hashCode() {
        return Objects.hash(mJarName, mMd5Hash);
    }
}
