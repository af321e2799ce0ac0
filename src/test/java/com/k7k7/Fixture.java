package com.k7k7;

import com.k7k7.goujihd.AppActivity;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

/** The tests' one fixture: the app started as Android starts it, and a loopback HTTP server. */
public class Fixture {
    public static AppActivity startApp() {
        return Robolectric.buildActivity(AppActivity.class).setup().get();
    }

    /** Runs the main looper until it is idle, after waiting for background work for a moment. */
    public static void settle(long millis) throws InterruptedException {
        Thread.sleep(millis);
        ShadowLooper.idleMainLooper();
    }

    /** A server on 127.0.0.1 that answers every request to path with body and keeps what it was sent. */
    public static class Server {
        public final HttpServer http;
        public final List<String> received = new CopyOnWriteArrayList<String>();

        public Server(String path, String contentType, byte[] body) throws Exception {
            http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            http.createContext(path, exchange -> {
                try (InputStream in = exchange.getRequestBody()) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    in.transferTo(out);
                    received.add(exchange.getRequestMethod() + " " + out.toString("UTF-8"));
                }
                exchange.getResponseHeaders().set("Content-Type", contentType);
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            });
            http.start();
        }

        public String url(String path) {
            return "http://127.0.0.1:" + http.getAddress().getPort() + path;
        }
    }
}
