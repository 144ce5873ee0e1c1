/*
 * Runs a JDK HttpServer on a free loopback port so tests can register fixed responses or custom
 * handlers by path, build URLs with that port, and stop it on close. Only serve handlers add to
 * the request count.
 */
package com.fenvivo.nisasabyanyahabibalqolbi;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

/** An HTTP server on 127.0.0.1 that the tests start, serving what each test gives it. */
final class TestServer implements AutoCloseable {
    private final HttpServer server;
    /** How many requests the server answered. */
    final AtomicInteger requests = new AtomicInteger();

    TestServer() throws IOException {
        // Port 0 lets the system choose a free port, which url reads back; backlog 0 takes the
        // system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.start();
    }

    TestServer serve(String path, String contentType, byte[] body) {
        return handle(path, exchange -> {
            requests.incrementAndGet();
            exchange.getResponseHeaders().set("Content-Type", contentType);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
    }

    TestServer handle(String path, HttpHandler handler) {
        server.createContext(path, handler);
        return this;
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Override
    public void close() {
        // Delay 0 stops at once, without waiting for open exchanges.
        server.stop(0);
    }
}
