/*
 * The constructor starts the server at once. serve() and hold() register bodies by path, and
 * handle() answers each request from those maps. A held path blocks its handler thread on the
 * one-shot latch after sending half its body, until release() or close() counts the latch down.
 * requests counts every request, including the 404 ones.
 */
package com.Quatatix.DJAlokSongFF577;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * An HTTP server on a free loopback port for the tests: serves a body with its content type per
 * path and answers 404 for other paths. A held path sends half of its body, then the rest once
 * release() is called.
 */
final class ContentServer implements AutoCloseable {
    private final HttpServer server;
    private final Map<String, String> types = new ConcurrentHashMap<>();
    private final Map<String, byte[]> bodies = new ConcurrentHashMap<>();
    private final CountDownLatch released = new CountDownLatch(1);
    private String heldPath;
    final AtomicInteger requests = new AtomicInteger();

    ContentServer() throws IOException {
        // Port 0 makes the system pick a free port, and url() reads the chosen port back.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        // A cached pool gives every request its own thread, so a held request blocked on the latch
        // does not stall other paths.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    ContentServer serve(String path, String type, byte[] body) {
        types.put(path, type);
        bodies.put(path, body);
        return this;
    }

    /**
     * Only one path can be held; a later hold() replaces the earlier one.
     */
    ContentServer hold(String path, String type, byte[] body) {
        heldPath = path;
        return serve(path, type, body);
    }

    void release() {
        // The latch counts down only once, so after the first release every held request passes
        // straight through.
        released.countDown();
    }

    String url(String path) {
        return "http://" + server.getAddress().getAddress().getHostAddress() + ":"
                + server.getAddress().getPort() + path;
    }

    private void handle(HttpExchange exchange) throws IOException {
        requests.incrementAndGet();
        String path = exchange.getRequestURI().getPath();
        byte[] body = bodies.get(path);
        if (body == null) {
            // A length of -1 sends the 404 with no body.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", types.get(path));
        // Content-Length announces the full body up front. With a 2000-byte held body, 1000 bytes
        // are written and flushed, the thread waits, and then the remaining 1000 follow.
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            int half = 0;
            if (path.equals(heldPath)) {
                half = body.length / 2;
                out.write(body, 0, half);
                out.flush();
                released.await();
            }
            out.write(body, half, body.length - half);
        } catch (InterruptedException e) {
            // An interrupt while waiting turns into an IOException, which ends that exchange.
            throw new IOException(e);
        }
    }

    @Override
    public void close() {
        // Releasing first lets blocked handler threads finish, and stop(0) then shuts down without
        // waiting.
        release();
        server.stop(0);
    }
}
