/*
 * Stands in for the agent's collector, the remote server that takes the network monitor's uploads
 * at /cpi/apm.php. A small HTTP server on loopback: it answers each POST with 200 and keeps its
 * body. Point the agent at it with -Dagent.collector=<address()>, set before ApmConfig loads.
 */
package com.testin.collector;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class CollectorServer {
    public final List<String> bodies = new CopyOnWriteArrayList<String>();
    private final HttpServer http;

    /** Starts the server on the given loopback port, or on a free one when port is 0. */
    public CollectorServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/cpi/apm.php", exchange -> {
            if (!"POST".equals(exchange.getRequestMethod())) {
                exchange.sendResponseHeaders(405, -1);
                exchange.close();
                return;
            }
            try (InputStream in = exchange.getRequestBody()) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                in.transferTo(body);
                bodies.add(body.toString("UTF-8"));
            }
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        http.start();
    }

    /** The base address, e.g. http://127.0.0.1:8080. */
    public String address() {
        return "http://" + http.getAddress().getAddress().getHostAddress() + ":" + http.getAddress().getPort();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }
}
