/*
 * Wraps a stream and adds every byte read to a counter the caller supplies and may share with
 * other streams. onEnd can run more than once for one stream, because reaching the end and closing
 * both call it.
 */
package com.testin.agent.monitor.hook;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Adds the bytes read to count, and runs onEnd (when given) at the end of the stream or on close.
 */
public class CountingInputStream extends FilterInputStream {
    private final AtomicLong count;
    private final Runnable onEnd;

    public CountingInputStream(InputStream in, AtomicLong count, Runnable onEnd) {
        super(in);
        this.count = count;
        this.onEnd = onEnd;
    }

    @Override
    public int read() throws IOException {
        int b = super.read();
        // A single-byte read that returns -1 marks the end of the stream and runs onEnd.
        if (b >= 0) {
            count.incrementAndGet();
        } else {
            end();
        }
        return b;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        int n = super.read(b, off, len);
        // A read of zero bytes counts nothing and does not end the stream; only a negative result
        // does.
        if (n > 0) {
            count.addAndGet(n);
        } else if (n < 0) {
            end();
        }
        return n;
    }

    @Override
    public void close() throws IOException {
        super.close();
        // Runs only when super.close returns normally; if the close throws, onEnd is skipped.
        end();
    }

    private void end() {
        if (onEnd != null) {
            onEnd.run();
        }
    }
}
