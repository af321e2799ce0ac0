/*
 * Stands between java.net.Socket and the platform implementation: each protected SocketImpl method
 * is looked up by name and invoked on the delegate. The streams it hands out are wrapped so that
 * they add to bytesIn and bytesOut. connect notes the remote address and the start time and
 * decides whether to skip the socket. record then passes the elapsed time and the byte counts to
 * NetworkRecord as one tcp entry. Only connect sets the remote address, so a socket that never
 * connects is never recorded.
 */
package com.testin.agent.monitor.hook.socket;

import com.testin.agent.data.NetworkRecord;
import com.testin.agent.monitor.ApmConfig;
import com.testin.agent.monitor.hook.CountingInputStream;
import com.testin.agent.monitor.hook.CountingOutputStream;
import com.testin.agent.monitor.hook.HookRegistry;

import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketImpl;
import java.net.SocketOption;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Hands every call on to the platform's implementation (its protected methods through
 * reflection) and counts the bytes that pass. The socket is recorded once: when it closes, or when
 * its connect fails. Sockets connected for a URL hook's connection, or to the collector, are not
 * recorded.
 */
class MonitoredSocketImpl extends SocketImpl {
    private final SocketImpl delegate;
    private final HookRegistry state;
    private final AtomicLong bytesIn = new AtomicLong();
    private final AtomicLong bytesOut = new AtomicLong();
    private InetSocketAddress remote = null;
    private long startTime = 0L;
    /**
     * Set in connect; a skipped socket still counts its bytes, but record writes nothing for it.
     */
    private boolean skipped = false;
    /**
     * Checked and set under record's lock, so a failed connect followed by close yields one entry,
     * not two.
     */
    private boolean recorded = false;

    MonitoredSocketImpl(SocketImpl delegate, HookRegistry state) {
        this.delegate = delegate;
        this.state = state;
    }

    /**
     * Looks the method up on SocketImpl itself, where the protected methods are declared, and does
     * so on every call with nothing cached. setAccessible needs java.net opened to this code on
     * Java 9 and later.
     */
    private Object call(String name, Class<?>[] types, Object... args) throws IOException {
        try {
            Method method = SocketImpl.class.getDeclaredMethod(name, types);
            method.setAccessible(true);
            return method.invoke(delegate, args);
        } catch (InvocationTargetException ex) {
            // The delegate's own IOException, runtime exception or Error is rethrown unchanged, so
            // callers see what they would see without the wrapper; any other cause is wrapped in
            // an IOException.
            Throwable cause = ex.getCause();
            if (cause instanceof IOException) {
                throw (IOException) cause;
            }
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            if (cause instanceof Error) {
                throw (Error) cause;
            }
            throw new IOException(cause);
        } catch (ReflectiveOperationException ex) {
            throw new IOException(ex);
        }
    }

    /**
     * Serves the methods that declare no IOException; a failure there comes out as an
     * IllegalStateException.
     */
    private Object get(String name) {
        try {
            return call(name, new Class<?>[0]);
        } catch (IOException ex) {
            throw new IllegalStateException(ex);
        }
    }

    private synchronized void record(String error) {
        if (remote == null || skipped || recorded) {
            return;
        }
        recorded = true;
        InetAddress address = remote.getAddress();
        // Example: a socket to host h on port 443 that read 2000 bytes and wrote 500 is passed as
        // "h:443", then its resolved address or "" when there is none, "tcp", "NA", its start and
        // end times, "NA" or the connect error, 0, 2000 and 500.
        NetworkRecord.record(remote.getHostString() + ":" + remote.getPort(),
                address == null ? "" : address.getHostAddress(), "tcp", "NA", startTime,
                System.currentTimeMillis(), error == null ? "NA" : error, 0, bytesIn.get(), bytesOut.get());
    }

    @Override
    protected void create(boolean stream) throws IOException {
        call("create", new Class<?>[] {boolean.class}, stream);
    }

    @Override
    protected void connect(String host, int port) throws IOException {
        // Both short forms go through the SocketAddress overload with timeout 0, so every connect
        // path sets remote and the skip flag.
        connect(new InetSocketAddress(host, port), 0);
    }

    @Override
    protected void connect(InetAddress address, int port) throws IOException {
        connect(new InetSocketAddress(address, port), 0);
    }

    @Override
    protected void connect(SocketAddress address, int timeout) throws IOException {
        remote = (InetSocketAddress) address;
        startTime = System.currentTimeMillis();
        // Decided before the connect and on the calling thread, while a URL hook's connection is
        // still marked on that thread in HookRegistry.
        skipped = state.inUrlCall() || ApmConfig.collector.contains(remote.getHostString(), remote.getPort());
        try {
            call("connect", new Class<?>[] {SocketAddress.class, int.class}, address, timeout);
        } catch (IOException ex) {
            // A failed connect is recorded here with the exception text as its error; the recorded
            // flag then keeps the later close from recording again.
            record(ex.toString());
            throw ex;
        }
    }

    @Override
    protected void bind(InetAddress host, int port) throws IOException {
        call("bind", new Class<?>[] {InetAddress.class, int.class}, host, port);
    }

    @Override
    protected void listen(int backlog) throws IOException {
        call("listen", new Class<?>[] {int.class}, backlog);
    }

    @Override
    protected void accept(SocketImpl s) throws IOException {
        call("accept", new Class<?>[] {SocketImpl.class}, s);
    }

    @Override
    protected InputStream getInputStream() throws IOException {
        // Each call makes a new counting wrapper, and all of them add to bytesIn. No end callback
        // is given, since the entry is written at close instead.
        return new CountingInputStream((InputStream) call("getInputStream", new Class<?>[0]), bytesIn, null);
    }

    @Override
    protected OutputStream getOutputStream() throws IOException {
        return new CountingOutputStream((OutputStream) call("getOutputStream", new Class<?>[0]), bytesOut);
    }

    @Override
    protected int available() throws IOException {
        return (Integer) call("available", new Class<?>[0]);
    }

    @Override
    protected void close() throws IOException {
        try {
            call("close", new Class<?>[0]);
        } finally {
            // In finally, so the socket is recorded even when the delegate's close throws.
            record(null);
        }
    }

    @Override
    protected void shutdownInput() throws IOException {
        call("shutdownInput", new Class<?>[0]);
    }

    @Override
    protected void shutdownOutput() throws IOException {
        call("shutdownOutput", new Class<?>[0]);
    }

    @Override
    protected FileDescriptor getFileDescriptor() {
        return (FileDescriptor) get("getFileDescriptor");
    }

    @Override
    protected InetAddress getInetAddress() {
        return (InetAddress) get("getInetAddress");
    }

    @Override
    protected int getPort() {
        return (Integer) get("getPort");
    }

    @Override
    protected int getLocalPort() {
        return (Integer) get("getLocalPort");
    }

    @Override
    protected boolean supportsUrgentData() {
        return (Boolean) get("supportsUrgentData");
    }

    @Override
    protected void sendUrgentData(int data) throws IOException {
        call("sendUrgentData", new Class<?>[] {int.class}, data);
    }

    @Override
    protected <T> void setOption(SocketOption<T> name, T value) throws IOException {
        call("setOption", new Class<?>[] {SocketOption.class, Object.class}, name, value);
    }

    @SuppressWarnings("unchecked")
    @Override
    protected <T> T getOption(SocketOption<T> name) throws IOException {
        return (T) call("getOption", new Class<?>[] {SocketOption.class}, name);
    }

    @SuppressWarnings("unchecked")
    @Override
    protected Set<SocketOption<?>> supportedOptions() {
        return (Set<SocketOption<?>>) get("supportedOptions");
    }

    @Override
    public void setOption(int optID, Object value) throws java.net.SocketException {
        // The int-keyed option methods are public, so they are called directly, without
        // reflection.
        delegate.setOption(optID, value);
    }

    @Override
    public Object getOption(int optID) throws java.net.SocketException {
        return delegate.getOption(optID);
    }
}
