/*
 * Local HTTP server for the download tests. The constructor binds a free port and starts serving
 * at once. Tests set the package fields to shape the answers, and handle answers each request on a
 * pool thread. It records every GET's Range header in ranges, which the tests read back sorted.
 */
package solvonor.donwload;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Test helper: an HTTP server on 127.0.0.1 that serves one body, answering HEAD and single byte
 * ranges. While hold is set, each range sends its first holdAfter bytes and waits for it. With
 * ignoreRange set, a GET gets status 200 and the whole body.
 */
class RangeServer {

    final HttpServer server;

    final byte[] body;

    /**
     * Used only for HEAD answers; a GET always gets 206, or 200 when ignoreRange is set.
     */
    int status = 200;

    String type = "application/octet-stream";

    String disposition;

    /**
     * Volatile because a test sets it while handler threads read it.
     */
    volatile CountDownLatch hold;

    int holdAfter;

    boolean ignoreRange;

    /**
     * Synchronized because handlers on the cached pool add to it concurrently.
     */
    final List<String> ranges = Collections.synchronizedList(new ArrayList<String>());

    RangeServer(byte[] body) throws IOException {
        this.body = body;
        // Port 0 lets the system pick a free port, which url reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    List<String> sortedRanges() {
        List<String> sorted = new ArrayList<>(ranges);
        // Natural string order, for example bytes=205000-299999 sorts before bytes=5000-99999.
        sorted.sort(null);
        return sorted;
    }

    private void handle(HttpExchange exchange) throws IOException {
        Headers headers = exchange.getResponseHeaders();
        if (type != null) {
            headers.set("Content-Type", type);
        }
        if (disposition != null) {
            headers.set("Content-Disposition", disposition);
        }
        if ("HEAD".equals(exchange.getRequestMethod())) {
            headers.set("Content-Length", body.length + "");
            // A length of -1 sends no body, while the Content-Length header set above still gives
            // the client the full size.
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
            return;
        }
        String range = exchange.getRequestHeaders().getFirst("Range");
        ranges.add(range);
        // bytes=4-7 gives from 4 and length 4, since the end is inclusive.
        String[] bounds = range.substring("bytes=".length()).split("-");
        int from = ignoreRange ? 0 : Integer.parseInt(bounds[0]);
        int length = ignoreRange ? body.length : Integer.parseInt(bounds[1]) - from + 1;
        // Read once, so the split into first and the wait below both use the same latch even if a
        // test changes hold meanwhile.
        CountDownLatch latch = hold;
        // For example, a 100000-byte range with holdAfter 5000 sends 5000 bytes, then waits up to
        // 30 seconds on the latch before sending the rest.
        int first = latch == null ? length : Math.min(holdAfter, length);
        exchange.sendResponseHeaders(ignoreRange ? 200 : 206, length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body, from, first);
            out.flush();
            if (first < length) {
                latch.await(30, TimeUnit.SECONDS);
            }
            out.write(body, from + first, length - first);
        } catch (IOException | InterruptedException e) {
            // The client stopped reading.
        }
    }
}
