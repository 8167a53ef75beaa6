// Stand-in for ch.abacus.java.io.SpyingInputStream of the maker's general library (served by no
// registry): passes reads through and writes every byte read into a second stream.
package ch.abacus.java.io;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SpyingInputStream extends FilterInputStream {
    private final OutputStream mCopy;

    public SpyingInputStream(InputStream in, OutputStream copy) {
        super(in);
        mCopy = copy;
    }

    @Override
    public int read() throws IOException {
        int b = super.read();
        if (b >= 0) {
            mCopy.write(b);
        }
        return b;
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        int count = super.read(buffer, offset, length);
        if (count > 0) {
            mCopy.write(buffer, offset, count);
        }
        return count;
    }
}
