/*
 * Collects bytes like ByteArrayOutputStream, but takes every backing array from a BufferPool and
 * returns the replaced or final one to it. Read the contents with toByteArray before close,
 * because close hands the buffer back and clears it.
 */
package cc.selvozo.linkactive.network.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * A ByteArrayOutputStream whose buffers come from a BufferPool and go back to it on close.
 */
public class PooledByteStream extends ByteArrayOutputStream {
    private static final int DEFAULT_SIZE = 256;
    private final BufferPool pool;

    /**
     * @param expectedSize the expected length, e.g. a Content-Length; -1 when unknown
     */
    public PooledByteStream(BufferPool pool, int expectedSize) {
        this.pool = pool;
        // An unknown size of -1, or any size below 256, starts with a 256-byte request. The pool
        // may return a larger buffer.
        buf = pool.getBuf(Math.max(expectedSize, DEFAULT_SIZE));
    }

    @Override
    public void close() throws IOException {
        pool.returnBuf(buf);
        buf = null;
        super.close();
    }

    private void ensureCapacity(int extra) {
        if (count + extra <= buf.length) {
            return;
        }
        // The request is twice the needed size. Example: count 256 and a 100-byte write need 356,
        // so 712 is requested. The old buffer goes back to the pool after its bytes are copied.
        byte[] larger = pool.getBuf((count + extra) * 2);
        System.arraycopy(buf, 0, larger, 0, count);
        pool.returnBuf(buf);
        buf = larger;
    }

    @Override
    public synchronized void write(byte[] buffer, int offset, int len) {
        // Growing first leaves enough room, so the superclass never allocates a buffer outside the
        // pool.
        ensureCapacity(len);
        super.write(buffer, offset, len);
    }

    @Override
    public synchronized void write(int oneByte) {
        ensureCapacity(1);
        super.write(oneByte);
    }
}
