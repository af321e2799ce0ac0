/*
 * Acts as the http or https handler: each open asks the platform's handler, reached through a
 * context URL, for a real connection and then decides whether to wrap it.
 */
package com.testin.agent.monitor.hook.url;

import com.testin.agent.monitor.ApmConfig;
import com.testin.agent.monitor.hook.HookRegistry;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

import javax.net.ssl.HttpsURLConnection;

/**
 * Opens the connection with the platform's handler and wraps it, unless it goes to the collector.
 */
class MonitoredUrlStreamHandler extends URLStreamHandler {
    /**
     * Made with the platform's handler; a URL built against it as context takes that handler, so
     * opening it does not come back here.
     */
    private final URL platform;
    private final HookRegistry state;

    MonitoredUrlStreamHandler(URL platform, HookRegistry state) {
        this.platform = platform;
        this.state = state;
    }

    @Override
    protected URLConnection openConnection(URL u) throws IOException {
        return wrap(u, new URL(platform, u.toExternalForm()).openConnection());
    }

    @Override
    protected URLConnection openConnection(URL u, Proxy p) throws IOException {
        return wrap(u, new URL(platform, u.toExternalForm()).openConnection(p));
    }

    @Override
    protected int getDefaultPort() {
        return platform.getDefaultPort();
    }

    private URLConnection wrap(URL u, URLConnection connection) {
        // The collector's own host and port are left unwrapped; a URL with no port (-1) is checked
        // on its protocol's default, e.g. 443 for https.
        if (ApmConfig.collector.contains(u.getHost(), u.getPort() == -1 ? u.getDefaultPort() : u.getPort())) {
            return connection;
        }
        // Checked first, since every HttpsURLConnection is also an HttpURLConnection.
        if (connection instanceof HttpsURLConnection) {
            return new MonitoredHttpsConnection(u, (HttpsURLConnection) connection, state);
        }
        if (connection instanceof HttpURLConnection) {
            return new MonitoredHttpConnection(u, (HttpURLConnection) connection, state);
        }
        return connection;
    }
}
