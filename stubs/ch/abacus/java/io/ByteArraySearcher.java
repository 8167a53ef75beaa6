// Stand-in for ch.abacus.java.io.ByteArraySearcher of the maker's general library (served by no
// registry): looks for a byte pattern in data that arrives in parts, also across part boundaries.
package ch.abacus.java.io;

import java.io.IOException;
import java.io.InputStream;

public class ByteArraySearcher {
    private final byte[] mPattern;
    /** mFallback[i]: length of the longest proper prefix of pattern[0..i] that is also its suffix. */
    private final int[] mFallback;
    private int mMatched;
    private boolean mFound;

    public ByteArraySearcher(byte[] pattern) {
        mPattern = pattern.clone();
        mFallback = new int[pattern.length];
        for (int i = 1, k = 0; i < pattern.length; i++) {
            while (k > 0 && pattern[i] != pattern[k]) {
                k = mFallback[k - 1];
            }
            if (pattern[i] == pattern[k]) {
                k++;
            }
            mFallback[i] = k;
        }
        mFound = pattern.length == 0;
    }

    /** Reads and searches what the stream has available without blocking. */
    public void updateAvailable(InputStream in) throws IOException {
        int available;
        while (!mFound && (available = in.available()) > 0) {
            byte[] buffer = new byte[available];
            int count = in.read(buffer);
            if (count <= 0) {
                return;
            }
            for (int i = 0; i < count && !mFound; i++) {
                update(buffer[i]);
            }
        }
    }

    private void update(byte b) {
        while (mMatched > 0 && b != mPattern[mMatched]) {
            mMatched = mFallback[mMatched - 1];
        }
        if (b == mPattern[mMatched]) {
            mMatched++;
        }
        mFound = mMatched == mPattern.length;
    }

    public boolean isFound() {
        return mFound;
    }
}
