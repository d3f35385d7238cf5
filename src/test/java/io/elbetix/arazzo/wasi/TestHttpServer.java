package io.elbetix.arazzo.wasi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.function.Function;

/**
 * A real HTTP server on 127.0.0.1 (a free port) that records what it receives, and the
 * {@link HttpExecutor} on {@code java.net.http.HttpClient} that the run tests hand to the engine.
 */
public final class TestHttpServer implements AutoCloseable {

    /** One request as the server saw it; header names are lower case. */
    public record Received(String method, String uri, Map<String, String> headers, String body) { }

    /** What the server answers. */
    public record Reply(int status, String body) { }

    public final List<Received> received = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    /** A server answering every request under {@code /} through {@code handler}. */
    public TestHttpServer(Function<Received, Reply> handler) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            Received r = read(exchange);
            received.add(r);
            Reply reply = handler.apply(r);
            byte[] body = reply.body().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            exchange.sendResponseHeaders(reply.status(), body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        // Each exchange gets its own thread, so a stream that stays open blocks no other request.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    /** Adds a handler of its own under {@code path}, such as an event stream. */
    void context(String path, HttpHandler handler) {
        server.createContext(path, handler);
    }

    static Received read(HttpExchange exchange) throws IOException {
        Map<String, String> headers = new LinkedHashMap<>();
        exchange.getRequestHeaders().forEach((k, v) -> headers.put(k.toLowerCase(), String.join(", ", v)));
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        return new Received(exchange.getRequestMethod(), exchange.getRequestURI().toString(), headers, body);
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @Override
    public void close() {
        server.stop(0);
    }

    /** The executor a caller would write: each request sent with {@code java.net.http}. */
    public static HttpExecutor executor() {
        HttpClient client = HttpClient.newHttpClient();
        return request -> {
            java.net.http.HttpRequest.Builder builder = java.net.http.HttpRequest.newBuilder(URI.create(request.url()))
                    .method(request.method(), request.body() == null
                            ? java.net.http.HttpRequest.BodyPublishers.noBody()
                            : java.net.http.HttpRequest.BodyPublishers.ofString(request.body()));
            request.headers().forEach(builder::header);
            if (request.timeoutSeconds() != null) {
                builder.timeout(Duration.ofSeconds(request.timeoutSeconds()));
            }
            try {
                java.net.http.HttpResponse<String> response =
                        client.send(builder.build(), java.net.http.HttpResponse.BodyHandlers.ofString());
                Map<String, String> headers = new LinkedHashMap<>();
                response.headers().map().forEach((k, v) -> headers.put(k, String.join(", ", v)));
                return new HttpResponse(response.statusCode(), headers, response.body());
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new InterruptedIOException("interrupted");
            }
        };
    }
}
