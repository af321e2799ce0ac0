package com.testin.agent.monitor.hook.url;

import com.testin.agent.monitor.hook.HookRegistry;

import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;

/**
 * Wraps the platform's http and https handlers; every other protocol is left to the platform.
 */
public class MonitoredUrlStreamHandlerFactory implements URLStreamHandlerFactory {
    private final HookRegistry state;
    // Made before the factory is set, so they keep the platform's handlers: a URL made with one of
    // them as context takes its handler.
    private final URL http;
    private final URL https;

    public MonitoredUrlStreamHandlerFactory(HookRegistry state) throws MalformedURLException {
        this.state = state;
        http = new URL("http://localhost/");
        https = new URL("https://localhost/");
    }

    @Override
    public URLStreamHandler createURLStreamHandler(String protocol) {
        if ("http".equals(protocol)) {
            return new MonitoredUrlStreamHandler(http, state);
        }
        if ("https".equals(protocol)) {
            return new MonitoredUrlStreamHandler(https, state);
        }
        return null;
    }
}
