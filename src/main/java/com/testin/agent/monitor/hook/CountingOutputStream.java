/*
 * Passes writes straight to the wrapped stream and adds their size to a counter the caller
 * supplies.
 */
package com.testin.agent.monitor.hook;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Adds the bytes written to count.
 */
public class CountingOutputStream extends FilterOutputStream {
    private final AtomicLong count;

    public CountingOutputStream(OutputStream out, AtomicLong count) {
        super(out);
        this.count = count;
    }

    @Override
    public void write(int b) throws IOException {
        out.write(b);
        count.incrementAndGet();
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        out.write(b, off, len);
        // Writes the whole range in one call, not FilterOutputStream's byte-at-a-time default. len
        // is counted only after the write returns, so a write that throws adds nothing.
        count.addAndGet(len);
    }
}
