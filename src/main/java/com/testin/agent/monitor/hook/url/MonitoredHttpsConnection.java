/*
 * Wraps a platform HttpsURLConnection so https requests are recorded the same way as plain http
 * ones. Connection, header and request-setting methods go to an inner MonitoredHttpConnection
 * built over the same delegate, which keeps the start time, byte counts and once-only record. The
 * TLS methods (cipher suite, certificates, principals, hostname verifier, socket factory) read or
 * set the delegate directly, outside the URL scope and without touching the record. Both paths end
 * at the one delegate object, so a setting made through either side is seen by the other.
 */
package com.testin.agent.monitor.hook.url;

import com.testin.agent.monitor.hook.HookRegistry;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Authenticator;
import java.net.ProtocolException;
import java.net.URL;
import java.security.Permission;
import java.security.Principal;
import java.security.cert.Certificate;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocketFactory;

/**
 * The https form of MonitoredHttpConnection: the connection calls go through one (which records
 * the request) and the TLS calls straight to the platform's connection.
 */
class MonitoredHttpsConnection extends HttpsURLConnection {
    /**
     * The same object the inner connection wraps, kept here typed as HttpsURLConnection for the
     * TLS calls that HttpURLConnection lacks.
     */
    private final HttpsURLConnection delegate;
    /**
     * Holds all the recording state for this request: start time, counters and the responded and
     * recorded flags.
     */
    private final MonitoredHttpConnection c;

    MonitoredHttpsConnection(URL url, HttpsURLConnection delegate, HookRegistry state) {
        // super(url) makes this wrapper's own URL the requested one, the same URL the inner
        // connection records.
        super(url);
        this.delegate = delegate;
        // Built with the same URL and delegate, so its record names the URL the caller opened and
        // its calls reach the TLS connection.
        c = new MonitoredHttpConnection(url, delegate, state);
    }

    @Override
    public String getCipherSuite() {
        // TLS details skip the inner connection, so they neither start the timer nor mark a
        // response as requested.
        return delegate.getCipherSuite();
    }

    @Override
    public Certificate[] getLocalCertificates() {
        return delegate.getLocalCertificates();
    }

    @Override
    public Certificate[] getServerCertificates() throws SSLPeerUnverifiedException {
        return delegate.getServerCertificates();
    }

    @Override
    public Principal getPeerPrincipal() throws SSLPeerUnverifiedException {
        return delegate.getPeerPrincipal();
    }

    @Override
    public Principal getLocalPrincipal() {
        return delegate.getLocalPrincipal();
    }

    @Override
    public void setHostnameVerifier(HostnameVerifier v) {
        // Verifier and socket factory are set on the delegate, the object that makes the TLS
        // connection.
        delegate.setHostnameVerifier(v);
    }

    @Override
    public HostnameVerifier getHostnameVerifier() {
        return delegate.getHostnameVerifier();
    }

    @Override
    public void setSSLSocketFactory(SSLSocketFactory sf) {
        delegate.setSSLSocketFactory(sf);
    }

    @Override
    public SSLSocketFactory getSSLSocketFactory() {
        return delegate.getSSLSocketFactory();
    }

    @Override
    public void connect() throws IOException {
        // Connecting goes through the inner wrapper, so https requests get the same timing, URL
        // scope and failure recording as plain http.
        c.connect();
    }

    @Override
    public OutputStream getOutputStream() throws IOException {
        // The request body comes back wrapped in a counting stream by the inner connection.
        return c.getOutputStream();
    }

    @Override
    public InputStream getInputStream() throws IOException {
        // The response body comes back wrapped in a counting stream whose end writes the record.
        return c.getInputStream();
    }

    @Override
    public InputStream getErrorStream() {
        return c.getErrorStream();
    }

    @Override
    public void disconnect() {
        // The inner connection writes the record if a call had started, then disconnects the
        // shared delegate.
        c.disconnect();
    }

    @Override
    public int getResponseCode() throws IOException {
        // Status and message reads mark the response as requested in the inner connection, so its
        // record includes status and content type.
        return c.getResponseCode();
    }

    @Override
    public String getResponseMessage() throws IOException {
        return c.getResponseMessage();
    }

    @Override
    public String getHeaderField(String name) {
        // Header reads do the same, and a failure reaches the caller as an IllegalStateException
        // thrown by the inner connection.
        return c.getHeaderField(name);
    }

    @Override
    public String getHeaderField(int n) {
        return c.getHeaderField(n);
    }

    @Override
    public String getHeaderFieldKey(int n) {
        return c.getHeaderFieldKey(n);
    }

    @Override
    public Map<String, List<String>> getHeaderFields() {
        return c.getHeaderFields();
    }

    @Override
    public boolean usingProxy() {
        // Settings calls pass through the inner connection, which hands them to the delegate
        // unchanged.
        return c.usingProxy();
    }

    @Override
    public Permission getPermission() throws IOException {
        return c.getPermission();
    }

    @Override
    public void setAuthenticator(Authenticator auth) {
        c.setAuthenticator(auth);
    }

    @Override
    public void setFixedLengthStreamingMode(int contentLength) {
        c.setFixedLengthStreamingMode(contentLength);
    }

    @Override
    public void setFixedLengthStreamingMode(long contentLength) {
        c.setFixedLengthStreamingMode(contentLength);
    }

    @Override
    public void setChunkedStreamingMode(int chunklen) {
        c.setChunkedStreamingMode(chunklen);
    }

    @Override
    public void setInstanceFollowRedirects(boolean followRedirects) {
        c.setInstanceFollowRedirects(followRedirects);
    }

    @Override
    public boolean getInstanceFollowRedirects() {
        return c.getInstanceFollowRedirects();
    }

    @Override
    public void setRequestMethod(String method) throws ProtocolException {
        c.setRequestMethod(method);
    }

    @Override
    public String getRequestMethod() {
        return c.getRequestMethod();
    }

    @Override
    public void setConnectTimeout(int timeout) {
        c.setConnectTimeout(timeout);
    }

    @Override
    public int getConnectTimeout() {
        return c.getConnectTimeout();
    }

    @Override
    public void setReadTimeout(int timeout) {
        c.setReadTimeout(timeout);
    }

    @Override
    public int getReadTimeout() {
        return c.getReadTimeout();
    }

    @Override
    public void setDoInput(boolean doinput) {
        c.setDoInput(doinput);
    }

    @Override
    public boolean getDoInput() {
        return c.getDoInput();
    }

    @Override
    public void setDoOutput(boolean dooutput) {
        c.setDoOutput(dooutput);
    }

    @Override
    public boolean getDoOutput() {
        return c.getDoOutput();
    }

    @Override
    public void setAllowUserInteraction(boolean allowuserinteraction) {
        c.setAllowUserInteraction(allowuserinteraction);
    }

    @Override
    public boolean getAllowUserInteraction() {
        return c.getAllowUserInteraction();
    }

    @Override
    public void setUseCaches(boolean usecaches) {
        c.setUseCaches(usecaches);
    }

    @Override
    public boolean getUseCaches() {
        return c.getUseCaches();
    }

    @Override
    public void setDefaultUseCaches(boolean defaultusecaches) {
        c.setDefaultUseCaches(defaultusecaches);
    }

    @Override
    public boolean getDefaultUseCaches() {
        return c.getDefaultUseCaches();
    }

    @Override
    public void setIfModifiedSince(long ifmodifiedsince) {
        c.setIfModifiedSince(ifmodifiedsince);
    }

    @Override
    public long getIfModifiedSince() {
        return c.getIfModifiedSince();
    }

    @Override
    public void setRequestProperty(String key, String value) {
        c.setRequestProperty(key, value);
    }

    @Override
    public void addRequestProperty(String key, String value) {
        c.addRequestProperty(key, value);
    }

    @Override
    public String getRequestProperty(String key) {
        return c.getRequestProperty(key);
    }

    @Override
    public Map<String, List<String>> getRequestProperties() {
        return c.getRequestProperties();
    }
}
