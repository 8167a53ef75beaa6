package ch.abacus.abaclient.client.jre;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;

/**
 * Class capturing an OutputStream and doing its best to hand the written data on as Strings.
 * Please note that this is quite simple and will malfunction in cases where codepoints are spread
 * over multiple byte arrays (i.e. a block may end with an open codepoint that only the next block
 * completes). So this class is by no means reliable.
 */
abstract class StringCallbackOutputStream extends OutputStream {

    /**
     * Writers hold only WRITE_MUTEX while appending, so they are not blocked while another thread
     * decodes under READ_MUTEX.
     */
    private final Object WRITE_MUTEX = new Object();
    private final Object READ_MUTEX = new Object();
    private ByteArrayOutputStream mWriteBuffer = new ByteArrayOutputStream();
    private ByteArrayOutputStream mReadBuffer = new ByteArrayOutputStream();

    @Override
    public void write(int b) throws IOException {
        synchronized (WRITE_MUTEX) {
            mWriteBuffer.write(b);
        }
        // Each write decodes at once and calls nextString on the writing thread.
        update();
    }

    @Override
    public void write(byte[] b) throws IOException {
        synchronized (WRITE_MUTEX) {
            mWriteBuffer.write(b);
        }
        update();
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        synchronized (WRITE_MUTEX) {
            mWriteBuffer.write(b, off, len);
        }
        update();
    }

    /** Synchronized, so the chunks are decoded and handed to nextString in the order they were taken. */
    private synchronized void update() throws IOException {
        byte[] buffer = null;
        // first take whatever is in the write buffer
        synchronized (WRITE_MUTEX) {
            if (mWriteBuffer.size() > 0) {
                buffer = mWriteBuffer.toByteArray();
                // Swapping in a new buffer means each byte is taken exactly once, even when
                // several threads call update.
                mWriteBuffer = new ByteArrayOutputStream();
            }
        }
        // Null if nothing was written or another thread already took the bytes; nextString is then
        // not called.
        if (buffer != null) {
            // merge to read buffer and try to decode
            String s;
            synchronized (READ_MUTEX) {
                // append content to our read buffer
                mReadBuffer.write(buffer);
                // convert byte buffer to charbuffer
                ByteBuffer bb = ByteBuffer.wrap(mReadBuffer.toByteArray());
                // Uses the platform default charset, so writers must encode with the same charset.
                s = Charset.defaultCharset().decode(bb).toString();
                // keep only what has not been consumed by the conversion
                int len = bb.remaining();
                if (len > 0) {
                    buffer = new byte[len];
                    bb.get(buffer);
                    mReadBuffer = new ByteArrayOutputStream(len);
                    mReadBuffer.write(buffer);
                } else {
                    mReadBuffer = new ByteArrayOutputStream();
                }
            }
            nextString(s);
        }
    }

    /**
     * Abstract method to be overwritten if data from this output stream is
     * desired in text.
     * @param s the text decoded from the data written since the last call
     */
    public abstract void nextString(String s);

    @Override
    public void flush() throws IOException {
        update();
    }

    @Override
    public void close() throws IOException {
        // Nothing is released; close only hands on any pending data.
        update();
    }

}
