/*
 * Wraps a platform HttpURLConnection so each request yields one network record with its timing,
 * status, content type, error text and byte counts in each direction. Calls that may touch the
 * network pass through call(), which stamps the start time on first use, brackets the delegate
 * call with the registry's URL scope, notes whether a response was asked for and records when an
 * IOException comes back. Body streams are wrapped in counting streams that share this object's
 * counters and end callback. record() keeps a flag, so whichever trigger comes first writes the
 * record and later ones return at once.
 */
package com.testin.agent.monitor.hook.url;

import com.testin.agent.data.NetworkRecord;
import com.testin.agent.monitor.hook.CountingInputStream;
import com.testin.agent.monitor.hook.CountingOutputStream;
import com.testin.agent.monitor.hook.HookRegistry;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ProtocolException;
import java.net.URL;
import java.security.Permission;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Hands every call on to the platform's connection and records the request once: when the
 * response body (or error body) ends or is closed, on disconnect, or when a call fails. Calls
 * that may reach the network run inside the registry's URL scope, so the socket hook leaves this
 * connection's sockets alone.
 */
class MonitoredHttpConnection extends HttpURLConnection {
    /**
     * Like a supplier but allowed to throw IOException, so delegate methods can be handed to
     * call() and header() as lambdas or method references.
     */
    private interface Call<T> {
        T run() throws IOException;
    }

    private final HttpURLConnection delegate;
    private final HookRegistry state;
    /**
     * Handed to every CountingInputStream this connection makes, for both the response body and
     * the error body, and read when the record is written.
     */
    private final AtomicLong bytesIn = new AtomicLong();
    /**
     * Handed to the CountingOutputStream around the request body and read when the record is
     * written.
     */
    private final AtomicLong bytesOut = new AtomicLong();
    /**
     * Given to each wrapped body stream as its end callback; it records with no error, so the
     * record's error field becomes "NA".
     */
    private final Runnable onEnd = new Runnable() {
        @Override
        public void run() {
            record(null);
        }
    };
    /**
     * Zero means no call has gone through call() yet; disconnect() checks it so an unused
     * connection writes no record.
     */
    private long startTime = 0L;
    // Set once a response was asked for: the platform's connection then answers its status and
    // headers, or the failure it remembered, without connecting again.
    private boolean responded = false;
    /**
     * Read and set only inside the synchronized record(), so two threads ending the same request
     * still write one record.
     */
    private boolean recorded = false;

    MonitoredHttpConnection(URL url, HttpURLConnection delegate, HookRegistry state) {
        super(url);
        this.delegate = delegate;
        this.state = state;
    }

    /**
     * The response flag is set after the delegate call on success and on failure alike, which
     * tells record() it may ask for the status. The start time is kept from the first call only:
     * connect() at 1000 then getInputStream() at 1050 gives a start of 1000.
     */
    private <T> T call(boolean response, Call<T> call) throws IOException {
        if (startTime == 0L) {
            startTime = System.currentTimeMillis();
        }
        state.enterUrlCall();
        try {
            T ret = call.run();
            responded |= response;
            return ret;
        } catch (IOException ex) {
            responded |= response;
            // The failure is recorded before it is rethrown; since record() runs once, a later
            // disconnect or stream end adds nothing.
            record(ex.toString());
            throw ex;
        } finally {
            // In finally so enter and exit stay paired even when the delegate throws.
            state.exitUrlCall();
        }
    }

    /**
     * HttpURLConnection's header getters declare no IOException, so a failure, already recorded by
     * call(), is rethrown unchecked.
     */
    private <T> T header(Call<T> call) {
        try {
            return call(true, call);
        } catch (IOException ex) {
            throw new IllegalStateException(ex);
        }
    }

    /**
     * Status and content type are asked for only when a response was already requested, so a
     * request that only connected or wrote is not pushed into reading a response here; then status
     * stays 0 and content type null.
     */
    synchronized void record(String error) {
        if (recorded) {
            return;
        }
        recorded = true;
        long endTime = System.currentTimeMillis();
        int status = 0;
        String contentType = null;
        if (responded) {
            // The status query runs inside the URL scope like every other delegate call that may
            // reach the network.
            state.enterUrlCall();
            try {
                status = delegate.getResponseCode();
                contentType = delegate.getContentType();
            } catch (IOException ex) {
                // no response: status 0
            } finally {
                state.exitUrlCall();
            }
        }
        // The host is resolved again for its address; if that fails the empty string is kept.
        String hostIp = "";
        try {
            hostIp = InetAddress.getByName(url.getHost()).getHostAddress();
        } catch (IOException ex) {
            // unresolved host: no address
        }
        // A null content type or null error is written as "NA"; byte counts are taken now, so
        // bytes read after this point are not included.
        NetworkRecord.record(url.toString(), hostIp, url.getProtocol(),
                contentType == null ? "NA" : contentType, startTime, endTime,
                error == null ? "NA" : error, status, bytesIn.get(), bytesOut.get());
    }

    @Override
    public void connect() throws IOException {
        // Connecting alone is not a response request, so responded stays false.
        call(false, () -> {
            delegate.connect();
            return null;
        });
    }

    @Override
    public OutputStream getOutputStream() throws IOException {
        // Opening the request body is not a response request; the bytes written go to bytesOut.
        return new CountingOutputStream(call(false, delegate::getOutputStream), bytesOut);
    }

    @Override
    public InputStream getInputStream() throws IOException {
        // Asking for the body makes the delegate send the request and read the response, so it
        // counts as a response request.
        return new CountingInputStream(call(true, delegate::getInputStream), bytesIn, onEnd);
    }

    @Override
    public InputStream getErrorStream() {
        // Taken from the delegate directly; a null (no error body) is returned as null, not
        // wrapped.
        InputStream err = delegate.getErrorStream();
        return err == null ? null : new CountingInputStream(err, bytesIn, onEnd);
    }

    @Override
    public void disconnect() {
        // Records before the delegate is disconnected, while its status and headers can still be
        // read.
        if (startTime != 0L) {
            record(null);
        }
        delegate.disconnect();
    }

    @Override
    public int getResponseCode() throws IOException {
        // Status, message and header reads all mark the response as requested.
        return call(true, delegate::getResponseCode);
    }

    @Override
    public String getResponseMessage() throws IOException {
        return call(true, delegate::getResponseMessage);
    }

    @Override
    public String getHeaderField(String name) {
        return header(() -> delegate.getHeaderField(name));
    }

    @Override
    public String getHeaderField(int n) {
        return header(() -> delegate.getHeaderField(n));
    }

    @Override
    public String getHeaderFieldKey(int n) {
        return header(() -> delegate.getHeaderFieldKey(n));
    }

    @Override
    public Map<String, List<String>> getHeaderFields() {
        return header(delegate::getHeaderFields);
    }

    @Override
    public boolean usingProxy() {
        // From here down the calls set or read request settings and go to the delegate unchanged,
        // without timing, scope or recording.
        return delegate.usingProxy();
    }

    @Override
    public Permission getPermission() throws IOException {
        return delegate.getPermission();
    }

    @Override
    public void setAuthenticator(Authenticator auth) {
        delegate.setAuthenticator(auth);
    }

    @Override
    public void setFixedLengthStreamingMode(int contentLength) {
        delegate.setFixedLengthStreamingMode(contentLength);
    }

    @Override
    public void setFixedLengthStreamingMode(long contentLength) {
        delegate.setFixedLengthStreamingMode(contentLength);
    }

    @Override
    public void setChunkedStreamingMode(int chunklen) {
        delegate.setChunkedStreamingMode(chunklen);
    }

    @Override
    public void setInstanceFollowRedirects(boolean followRedirects) {
        delegate.setInstanceFollowRedirects(followRedirects);
    }

    @Override
    public boolean getInstanceFollowRedirects() {
        return delegate.getInstanceFollowRedirects();
    }

    @Override
    public void setRequestMethod(String method) throws ProtocolException {
        delegate.setRequestMethod(method);
    }

    @Override
    public String getRequestMethod() {
        return delegate.getRequestMethod();
    }

    @Override
    public void setConnectTimeout(int timeout) {
        delegate.setConnectTimeout(timeout);
    }

    @Override
    public int getConnectTimeout() {
        return delegate.getConnectTimeout();
    }

    @Override
    public void setReadTimeout(int timeout) {
        delegate.setReadTimeout(timeout);
    }

    @Override
    public int getReadTimeout() {
        return delegate.getReadTimeout();
    }

    @Override
    public void setDoInput(boolean doinput) {
        delegate.setDoInput(doinput);
    }

    @Override
    public boolean getDoInput() {
        return delegate.getDoInput();
    }

    @Override
    public void setDoOutput(boolean dooutput) {
        delegate.setDoOutput(dooutput);
    }

    @Override
    public boolean getDoOutput() {
        return delegate.getDoOutput();
    }

    @Override
    public void setAllowUserInteraction(boolean allowuserinteraction) {
        delegate.setAllowUserInteraction(allowuserinteraction);
    }

    @Override
    public boolean getAllowUserInteraction() {
        return delegate.getAllowUserInteraction();
    }

    @Override
    public void setUseCaches(boolean usecaches) {
        delegate.setUseCaches(usecaches);
    }

    @Override
    public boolean getUseCaches() {
        return delegate.getUseCaches();
    }

    @Override
    public void setDefaultUseCaches(boolean defaultusecaches) {
        delegate.setDefaultUseCaches(defaultusecaches);
    }

    @Override
    public boolean getDefaultUseCaches() {
        return delegate.getDefaultUseCaches();
    }

    @Override
    public void setIfModifiedSince(long ifmodifiedsince) {
        delegate.setIfModifiedSince(ifmodifiedsince);
    }

    @Override
    public long getIfModifiedSince() {
        return delegate.getIfModifiedSince();
    }

    @Override
    public void setRequestProperty(String key, String value) {
        delegate.setRequestProperty(key, value);
    }

    @Override
    public void addRequestProperty(String key, String value) {
        delegate.addRequestProperty(key, value);
    }

    @Override
    public String getRequestProperty(String key) {
        return delegate.getRequestProperty(key);
    }

    @Override
    public Map<String, List<String>> getRequestProperties() {
        return delegate.getRequestProperties();
    }
}
