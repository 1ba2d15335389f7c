/*
 * Gives tests two pieces of shared setup: a temporary channel file whose path goes into the
 * msg.channel.file system property, and an HTTP server on a free loopback port. The server records
 * every request with its method, path, raw query, headers and UTF-8 body, and replies with the
 * answer registered for that exact path, computed per request, or with 404 and an empty body when
 * none is. Tests register answers, point the code under test at url(), then read back the requests
 * made to each path.
 */
package kd.bos.message.service;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Test helpers: the channel file, and a loopback HTTP endpoint that records each request and
 * answers by path.
 */
public final class TestSupport {
    private TestSupport() {
    }

    /** Writes the channel file and points the channel settings at it. */
    public static void channels(String json) {
        try {
            // A new temp file on each call, deleted when the JVM exits; the property then points
            // at the latest file, so a later call replaces the earlier channels.
            Path file = Files.createTempFile("channels", ".json");
            file.toFile().deleteOnExit();
            Files.write(file, json.getBytes(StandardCharsets.UTF_8));
            System.setProperty("msg.channel.file", file.toString());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static final class Request {
        public final String method;
        public final String path;
        public final String query;
        public final Map<String, List<String>> headers;
        public final String body;

        Request(HttpExchange exchange, String body) {
            this.method = exchange.getRequestMethod();
            this.path = exchange.getRequestURI().getPath();
            this.query = exchange.getRequestURI().getRawQuery();
            this.headers = exchange.getRequestHeaders();
            this.body = body;
        }

        /**
         * Returns only the first value of a header, or null when the header is absent.
         */
        public String header(String name) {
            List<String> values = headers.get(name);
            return values == null ? null : values.get(0);
        }
    }

    /** A loopback HTTP server; a path with no answer gets 404. */
    public static final class Endpoint implements AutoCloseable {
        /**
         * Thread-safe collections, since the server's handler thread adds requests while the test
         * thread reads them and registers answers.
         */
        public final List<Request> requests = new CopyOnWriteArrayList<>();
        private final Map<String, Function<Request, String>> answers = new ConcurrentHashMap<>();
        private final HttpServer server;

        public Endpoint() {
            try {
                // Port 0 lets the system pick a free port, read back in url(); a backlog of 0
                // leaves the queue length to the system default.
                server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            server.createContext("/", this::handle);
            server.start();
        }

        public String url() {
            return "http://127.0.0.1:" + server.getAddress().getPort();
        }

        public Endpoint answer(String path, String body) {
            return answer(path, request -> body);
        }

        /**
         * A later answer for the same path replaces the earlier one, which tests use to switch a
         * path from success to failure mid-test.
         */
        public Endpoint answer(String path, Function<Request, String> answer) {
            answers.put(path, answer);
            return this;
        }

        /** The requests to one path, in order. */
        public List<Request> to(String path) {
            // A filtered copy: requests arriving after this call are not in it.
            List<Request> found = new CopyOnWriteArrayList<>();
            for (Request request : requests) {
                if (request.path.equals(path)) {
                    found.add(request);
                }
            }
            return found;
        }

        private void handle(HttpExchange exchange) throws IOException {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = exchange.getRequestBody()) {
                byte[] buffer = new byte[4096];
                // Reads the whole body in 4 KB chunks until end of stream, so the reply goes out
                // only after the request is fully consumed.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    body.write(buffer, 0, n);
                }
            }
            Request request = new Request(exchange, new String(body.toByteArray(), StandardCharsets.UTF_8));
            requests.add(request);
            Function<Request, String> answer = answers.get(request.path);
            // A registered answer returning an empty string gives an empty 200 reply; a path with
            // no answer gives an empty 404.
            byte[] reply = answer == null ? new byte[0] : answer.apply(request).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
            // A length of -1 tells HttpServer that no body follows, used whenever the reply is
            // empty, e.g. the 404 for an unanswered path.
            exchange.sendResponseHeaders(answer == null ? 404 : 200, reply.length == 0 ? -1 : reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        }

        @Override
        public void close() {
            // Stops at once, without waiting for exchanges in progress.
            server.stop(0);
        }
    }
}
