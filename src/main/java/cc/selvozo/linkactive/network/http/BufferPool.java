/*
 * Keeps returned byte arrays for reuse in two lists that hold the same buffers. bySize is sorted
 * by ascending length, so getBuf finds the smallest buffer that fits. byLastUse is in return
 * order, so returnBuf drops the oldest buffers when the total exceeds the limit. All methods are
 * synchronized, so the two lists and currentSize always change together.
 */
package cc.selvozo.linkactive.network.http;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Reuses byte buffers so that reading many responses does not allocate a new buffer each time.
 * The buffers kept add up to at most the size given; the oldest are dropped first.
 */
public class BufferPool {
    private final int sizeLimit;
    private final List<byte[]> byLastUse = new LinkedList<>();
    private final List<byte[]> bySize = new ArrayList<>(64);
    /**
     * The total length of the buffers held, never above sizeLimit after returnBuf finishes.
     */
    private int currentSize = 0;

    public BufferPool(int sizeLimit) {
        this.sizeLimit = sizeLimit;
    }

    /**
     * A pooled buffer of at least len bytes, or a new one when none is large enough.
     */
    public synchronized byte[] getBuf(int len) {
        for (int i = 0; i < bySize.size(); i++) {
            byte[] buf = bySize.get(i);
            if (buf.length >= len) {
                currentSize -= buf.length;
                bySize.remove(i);
                // List.remove(Object) compares with equals, which for arrays is identity, so only
                // this exact buffer is removed.
                byLastUse.remove(buf);
                return buf;
            }
        }
        return new byte[len];
    }

    /**
     * Gives a buffer back; null and buffers larger than the whole pool are not kept.
     */
    public synchronized void returnBuf(byte[] buf) {
        if (buf == null || buf.length > sizeLimit) {
            return;
        }
        byLastUse.add(buf);
        int pos = 0;
        while (pos < bySize.size() && bySize.get(pos).length < buf.length) {
            pos++;
        }
        bySize.add(pos, buf);
        currentSize += buf.length;
        // Example: with a limit of 4096, buffers of 1024 then 2048 are held, a total of 3072.
        // Returning another 2048 makes 5120, so the oldest (the 1024) is dropped, leaving 4096.
        while (currentSize > sizeLimit) {
            byte[] oldest = byLastUse.remove(0);
            bySize.remove(oldest);
            currentSize -= oldest.length;
        }
    }
}
