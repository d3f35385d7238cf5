/*
 * Serves several SSE endpoints from one TestHttpServer and checks both a workflow whose step
 * carries x-stream and DefaultStreamExecutor used directly: frame parsing, reconnecting with
 * Last-Event-ID after the server's retry delay, rejecting a reconnect whose response differs, and
 * the overall timeout. Handlers and tests share static counters and latches; each test that reads
 * a counter resets it first.
 */
package io.elbetix.arazzo.wasi;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.net.http.HttpClient;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.jupiter.api.Assertions.*;

/** Stream steps and {@link DefaultStreamExecutor} against a real SSE endpoint on 127.0.0.1. */
class StreamStepTest {

    static final ObjectMapper MAPPER = new ObjectMapper();

    static TestHttpServer server;
    /**
     * Records the Last-Event-ID header of each /drops request, as the string "null" when it is
     * absent.
     */
    static final List<String> lastEventIds = new CopyOnWriteArrayList<>();
    /**
     * Counts requests to /drops and to /rejects.
     */
    static final AtomicInteger attempts = new AtomicInteger();
    /**
     * release lets the /hangs handler stop early at shutdown; hangClosed is counted down once a
     * write fails after the client closed.
     */
    static final CountDownLatch release = new CountDownLatch(1);
    static final CountDownLatch hangClosed = new CountDownLatch(1);

    /** Writes {@code text} as an event stream; a dropped stream promises more bytes than it sends and is cut. */
    static void sse(HttpExchange exchange, String text, boolean drop) throws IOException {
        // The request body is drained before the response is started.
        exchange.getRequestBody().readAllBytes();
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "text/event-stream");
        // Zero makes the JDK server send a body of unknown length; a drop instead declares 100
        // bytes more than are written, so the client sees a cut-off body.
        exchange.sendResponseHeaders(200, drop ? bytes.length + 100 : 0);
        exchange.getResponseBody().write(bytes);
        exchange.getResponseBody().flush();
        if (drop) {
            // A handler that throws makes the server close the connection mid-body.
            throw new IOException("connection dropped on purpose");
        }
        exchange.close();
    }

    static void reply(HttpExchange exchange, int status, String contentType) throws IOException {
        exchange.getResponseHeaders().add("Content-Type", contentType);
        // -1 tells the JDK server that there is no body.
        exchange.sendResponseHeaders(status, -1);
        exchange.close();
    }

    @BeforeAll
    static void start() throws Exception {
        server = new TestHttpServer(r -> new TestHttpServer.Reply(404, ""));
        // The comment-only frame between the two data frames yields no event.
        server.context("/ticks", ex -> sse(ex, "data: {\"n\": 1}\n\n: keep-alive\n\ndata: {\"n\": 2}\n\n", false));
        // The comment line is skipped, the two data lines join with \n, and the second frame has
        // no id or event, so lastEventId stays "1".
        server.context("/frames", ex -> sse(ex, ": comment\nid: 1\nevent: greet\ndata: hello\ndata: world\n\ndata: plain\n\n", false));
        server.context("/drops", ex -> {
            lastEventIds.add(String.valueOf(ex.getRequestHeaders().getFirst("Last-Event-ID")));
            int n = attempts.incrementAndGet();
            // Attempt n sends retry 250, id n and data "part n", then drops.
            sse(ex, "retry: 250\nid: " + n + "\ndata: part " + n + "\n\n", true);
        });
        server.context("/rejects", ex -> {
            // The first attempt streams one event and drops; the reconnect gets either 503 or 200
            // with text/plain, chosen by the query.
            if (attempts.incrementAndGet() == 1) {
                sse(ex, "data: first\n\n", true);
            } else if (ex.getRequestURI().getQuery().equals("status")) {
                reply(ex, 503, "text/event-stream");
            } else {
                reply(ex, 200, "text/plain");
            }
        });
        server.context("/hangs", ex -> {
            openStream(ex, "data: early\n\n");
            try {
                // Keep-alives until the client closes the connection, or 10 s at most.
                for (int i = 0; i < 100 && !release.await(100, TimeUnit.MILLISECONDS); i++) {
                    ex.getResponseBody().write(": keep-alive\n\n".getBytes(StandardCharsets.UTF_8));
                    ex.getResponseBody().flush();
                }
            } catch (IOException closedByClient) {
                hangClosed.countDown();
            } catch (InterruptedException ignored) {
                Thread.currentThread().interrupt();
            }
            ex.close();
        });
    }

    static void openStream(HttpExchange ex, String first) throws IOException {
        ex.getResponseHeaders().add("Content-Type", "text/event-stream");
        ex.sendResponseHeaders(200, 0);
        ex.getResponseBody().write(first.getBytes(StandardCharsets.UTF_8));
        ex.getResponseBody().flush();
    }

    @AfterAll
    static void stop() {
        // Released before closing so the /hangs handler can return.
        release.countDown();
        server.close();
    }

    static StreamRequest get(String path, Integer timeoutSeconds, Integer maxReconnects) {
        return new StreamRequest(server.url() + path, "GET", Map.of(), null, timeoutSeconds, null, maxReconnects);
    }

    static List<String> data(StreamResponse response) {
        return response.events().stream().map(StreamResponse.SseEvent::data).toList();
    }

    @Test
    void aStreamStepCollectsEventsThroughTheDefaultExecutor() throws Exception {
        String openapi = """
                openapi: 3.0.3
                servers: [{url: http://ticks.invalid}]
                paths:
                  /ticks:
                    get:
                      operationId: watch
                      responses:
                        '200':
                          content:
                            text/event-stream: {schema: {type: string}}
                """;
        String arazzo = """
                arazzo: 1.0.1
                info: {title: Ticks, version: '1'}
                sourceDescriptions: [{name: ticks, url: ticks.yaml, type: openapi}]
                workflows:
                  - workflowId: watch
                    steps:
                      - stepId: listen
                        operationId: watch
                        x-stream: {timeoutSeconds: 5, maxReconnects: 0}
                        successCriteria:
                          - condition: $statusCode == 200
                        outputs:
                          first: $response.body#/0/n
                          second: $response.body#/1/n
                    outputs:
                      total: $steps.listen.outputs.second
                """;
        try (ArazzoEngine engine = ArazzoEngine.create()) {
            RunInput input = RunInput.builder().document(engine.parse(arazzo).document()).workflowId("watch")
                    .source("ticks", openapi).serverUrlOverride("ticks", server.url()).build();
            WorkflowResult result = engine.execute(input, TestHttpServer.executor());

            assertTrue(result.success(), result.rawJson());
            assertEquals(MAPPER.readTree("{\"first\": 1, \"second\": 2}"), result.stepResults().get(0).outputs());
            assertEquals(2, result.outputs().path("total").asInt());
            // The response body is the list of events parsed as JSON, so $response.body#/0/n is 1
            // and #/1/n is 2.
            assertEquals(MAPPER.readTree("[{\"n\": 1}, {\"n\": 2}]"), result.stepResults().get(0).responseBody());
        }
    }

    @Test
    void parsesIdsEventsMultiLineDataAndComments() throws Exception {
        StreamResponse response = new DefaultStreamExecutor().execute(get("/frames", 5, null));

        assertEquals(200, response.statusCode());
        assertNull(response.terminationError());
        assertEquals(List.of(new StreamResponse.SseEvent("hello\nworld", "greet", "1"),
                new StreamResponse.SseEvent("plain", null, null)), response.events());
        assertEquals("1", response.lastEventId());
    }

    @Test
    void aDroppedConnectionReconnectsWithLastEventIdAfterTheBackoff() throws Exception {
        attempts.set(0);
        lastEventIds.clear();
        List<Long> sleeps = new CopyOnWriteArrayList<>();
        // The sleep callback records each requested delay in sleeps.
        DefaultStreamExecutor executor = new DefaultStreamExecutor(HttpClient.newHttpClient(), sleeps::add, System::nanoTime, null);

        // maxReconnects 2 allows three attempts: Last-Event-ID is absent and then 1 and 2, each
        // wait is the 250 ms from the retry field, and after the last drop the events so far are
        // kept along with a termination error.
        StreamResponse response = executor.execute(get("/drops", 10, 2));

        assertEquals(3, attempts.get());
        assertEquals(List.of("null", "1", "2"), lastEventIds);
        assertEquals(List.of(250L, 250L), sleeps);
        assertEquals(List.of("part 1", "part 2", "part 3"), data(response));
        assertNotNull(response.terminationError());
        assertEquals(250L, response.retryMs());
    }

    @Test
    void aReconnectWithAnotherStatusOrContentTypeIsRejected() throws Exception {
        for (String mode : List.of("status", "type")) {
            attempts.set(0);
            DefaultStreamExecutor executor = new DefaultStreamExecutor(HttpClient.newHttpClient(), ms -> { }, System::nanoTime, null);

            StreamResponse response = executor.execute(get("/rejects?" + mode, 10, 3));

            // The rejected reconnect ends the run after two attempts despite maxReconnects 3,
            // keeping the first response's status and events.
            assertEquals(2, attempts.get(), mode);
            assertEquals(200, response.statusCode());
            assertEquals(List.of("first"), data(response));
            assertTrue(response.terminationError().startsWith(mode.equals("status")
                    ? "reconnect response rejected: status 503"
                    : "reconnect response rejected: status 200, content-type text/plain"), response.terminationError());
        }
    }

    @Test
    void theOverallTimeoutEndsTheReceiveWithTheEventsSoFar() throws Exception {
        // With a 1 s timeout the receive ends as "timeout" with the early event kept, and
        // hangClosed confirms the executor closed the connection.
        StreamResponse response = new DefaultStreamExecutor().execute(get("/hangs", 1, null));

        assertEquals("timeout", response.terminationError());
        assertEquals(List.of("early"), data(response));
        assertEquals(200, response.statusCode());
        assertTrue(hangClosed.await(5, TimeUnit.SECONDS), "the timed-out stream's connection stays open");
    }
}
