/*
 * Runs workflows from one parsed Arazzo document against a local TestHttpServer whose handler
 * answers by URI: users 42 and 7 both return ada with tier gold, a POST to ada's orders returns
 * 201 with an id, /flaky fails once with 503 and then succeeds, and anything else gets 404. Runs
 * normally supply the OpenAPI text directly and override the "shop" server URL with the local
 * server's, so the host in servers is never contacted. Tests check step results and outputs
 * against what the server recorded, which is cleared before each test.
 */
package io.elbetix.arazzo.wasi;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.*;

/** Workflows run through {@link ArazzoEngine#execute} against a real HTTP server. */
class RunWorkflowTest {

    static final ObjectMapper MAPPER = new ObjectMapper();

    /**
     * The .invalid server URL is replaced in every run by serverUrlOverride in input().
     */
    static final String OPENAPI = """
            openapi: 3.0.3
            info: {title: Shop, version: '1'}
            servers:
              - url: http://shop.invalid/api
            paths:
              /users/{id}:
                get:
                  operationId: getUser
              /users/{name}/orders:
                post:
                  operationId: createOrder
              /flaky:
                get:
                  operationId: flaky
            """;

    /**
     * Five workflows: order chains two steps through outputs, strict checks a body field, retrying
     * retries once on failure, jumping uses goto, and outer calls order as a step; buy names its
     * operation through $sourceDescriptions, and its note string embeds an expression in braces.
     */
    static final String ARAZZO = """
            arazzo: 1.0.1
            info: {title: Shop flows, version: '1'}
            sourceDescriptions:
              - name: shop
                url: ./shop.yaml
                type: openapi
            workflows:
              - workflowId: order
                steps:
                  - stepId: lookup
                    operationId: getUser
                    parameters:
                      - {name: id, in: path, value: $inputs.userId}
                    successCriteria:
                      - condition: $statusCode == 200
                    outputs:
                      name: $response.body#/name
                      tier: $response.body#/tier
                  - stepId: buy
                    operationId: $sourceDescriptions.shop.createOrder
                    parameters:
                      - {name: name, in: path, value: $steps.lookup.outputs.name}
                      - {name: tier, in: query, value: $steps.lookup.outputs.tier}
                    requestBody:
                      payload: {item: $inputs.item, for: $steps.lookup.outputs.name, note: 'for {$steps.lookup.outputs.name}'}
                    successCriteria:
                      - condition: $statusCode == 201 && $response.body#/id != null
                    outputs:
                      orderId: $response.body#/id
                outputs:
                  orderId: $steps.buy.outputs.orderId
                  owner: $steps.lookup.outputs.name
              - workflowId: strict
                steps:
                  - stepId: lookup
                    operationId: getUser
                    parameters: [{name: id, in: path, value: '42'}]
                    successCriteria:
                      - condition: $response.body#/tier == 'platinum'
              - workflowId: retrying
                steps:
                  - stepId: flaky
                    operationId: flaky
                    onFailure:
                      - {name: again, type: retry, retryAfter: 0.5, retryLimit: 3}
              - workflowId: jumping
                steps:
                  - stepId: first
                    operationId: getUser
                    parameters: [{name: id, in: path, value: '42'}]
                    onSuccess: [{name: skip, type: goto, stepId: last}]
                  - stepId: skipped
                    operationId: getUser
                    parameters: [{name: id, in: path, value: never}]
                  - stepId: last
                    operationId: getUser
                    parameters: [{name: id, in: path, value: '7'}]
              - workflowId: outer
                steps:
                  - stepId: call
                    workflowId: order
                    parameters:
                      - {name: userId, value: $inputs.id}
                      - {name: item, value: pen}
                outputs:
                  orderId: $steps.call.outputs.orderId
            """;

    static ArazzoEngine engine;
    static TestHttpServer server;
    static JsonNode document;
    /**
     * Counts /flaky calls across the whole class; the retry test resets it before running.
     */
    static final AtomicInteger flakyCalls = new AtomicInteger();

    @BeforeAll
    static void start() throws Exception {
        engine = ArazzoEngine.create();
        // Parsed once and shared by every test.
        document = engine.parse(ARAZZO).document();
        server = new TestHttpServer(r -> {
            if (r.uri().equals("/users/42") || r.uri().equals("/users/7")) {
                return new TestHttpServer.Reply(200, "{\"name\": \"ada\", \"tier\": \"gold\"}");
            }
            // startsWith because buy appends the tier as a query string.
            if (r.method().equals("POST") && r.uri().startsWith("/users/ada/orders")) {
                return new TestHttpServer.Reply(201, "{\"id\": \"o-1\"}");
            }
            if (r.uri().equals("/flaky")) {
                // Only the first call after a reset gets 503; every later call gets 200.
                return flakyCalls.incrementAndGet() == 1
                        ? new TestHttpServer.Reply(503, "busy")
                        : new TestHttpServer.Reply(200, "{}");
            }
            return new TestHttpServer.Reply(404, "{}");
        });
    }

    @AfterAll
    static void stop() {
        server.close();
    }

    @BeforeEach
    void clear() {
        server.received.clear();
    }

    /**
     * Each run gets the OpenAPI text and the local server URL, so no resolver is needed.
     */
    static RunInput.Builder input(String workflowId) {
        return RunInput.builder().document(document).workflowId(workflowId)
                .source("shop", OPENAPI).serverUrlOverride("shop", server.url());
    }

    static List<String> stepIds(WorkflowResult result) {
        return result.stepResults().stream().map(StepResult::stepId).collect(Collectors.toList());
    }

    @Test
    void runsTwoStepsWhereTheSecondUsesTheFirstsOutputs() throws Exception {
        // lookup GETs /users/42 and outputs name ada and tier gold; buy then POSTs to
        // /users/ada/orders?tier=gold with item book, so the workflow outputs orderId o-1 and
        // owner ada.
        WorkflowResult result = engine.execute(input("order").input("userId", "42").input("item", "book").build(),
                TestHttpServer.executor());

        assertTrue(result.success(), result.rawJson());
        assertEquals(MAPPER.readTree("{\"orderId\": \"o-1\", \"owner\": \"ada\"}"), result.outputs());
        assertEquals(List.of("lookup", "buy"), stepIds(result));
        assertEquals(200, result.stepResults().get(0).statusCode());
        assertEquals(201, result.stepResults().get(1).statusCode());
        // requestUrl includes the query parameter the engine appended.
        assertEquals(server.url() + "/users/ada/orders?tier=gold", result.stepResults().get(1).requestUrl());

        assertEquals(2, server.received.size());
        assertEquals("GET /users/42", server.received.get(0).method() + " " + server.received.get(0).uri());
        TestHttpServer.Received order = server.received.get(1);
        assertEquals("POST /users/ada/orders?tier=gold", order.method() + " " + order.uri());
        assertEquals(MAPPER.readTree("{\"item\": \"book\", \"for\": \"ada\", \"note\": \"for ada\"}"), MAPPER.readTree(order.body()));
        // The JSON payload is sent with content-type application/json.
        assertEquals("application/json", order.headers().get("content-type"));
    }

    @Test
    void aFailingSuccessCriterionFailsTheWorkflow() throws Exception {
        // The server answers 200, but tier is gold, not platinum, so the step fails with status
        // 200 and its message quotes the failing condition.
        WorkflowResult result = engine.execute(input("strict").build(), TestHttpServer.executor());

        assertFalse(result.success());
        assertTrue(result.errorMessage().contains("lookup"), result.errorMessage());
        StepResult step = result.stepResults().get(0);
        assertFalse(step.success());
        assertEquals(200, step.statusCode());
        assertTrue(step.errorMessage().contains("$response.body#/tier == 'platinum'"), step.errorMessage());
    }

    @Test
    void onFailureRetryWaitsThenRunsTheStepAgain() throws Exception {
        // Reset because the counter is static and shared with earlier runs.
        flakyCalls.set(0);
        long start = System.nanoTime();
        WorkflowResult result = engine.execute(input("retrying").build(), TestHttpServer.executor());
        long elapsedMs = (System.nanoTime() - start) / 1_000_000;

        assertTrue(result.success(), result.rawJson());
        assertEquals(2, flakyCalls.get());
        // Both attempts appear as step results, 503 and then 200.
        assertEquals(List.of(503, 200), result.stepResults().stream().map(StepResult::statusCode).collect(Collectors.toList()));
        // retryAfter 0.5 means at least 500 ms must pass before the second call.
        assertTrue(elapsedMs >= 500, "slept " + elapsedMs + " ms");
    }

    @Test
    void gotoJumpsOverSteps() throws Exception {
        WorkflowResult result = engine.execute(input("jumping").build(), TestHttpServer.executor());

        assertTrue(result.success(), result.rawJson());
        assertEquals(List.of("first", "last"), stepIds(result));
        // The skipped step's /users/never is never requested.
        assertEquals(List.of("/users/42", "/users/7"),
                server.received.stream().map(TestHttpServer.Received::uri).collect(Collectors.toList()));
    }

    @Test
    void aWorkflowIdStepRunsTheOtherWorkflow() throws Exception {
        // outer maps id to userId and fixes item to pen; the inner workflow's orderId surfaces in
        // the call step's outputs, and its two requests reach the server.
        WorkflowResult result = engine.execute(input("outer").input("id", "42").build(), TestHttpServer.executor());

        assertTrue(result.success(), result.rawJson());
        assertEquals("o-1", result.outputs().path("orderId").asText());
        assertEquals("o-1", result.stepResults().get(0).outputs().path("orderId").asText());
        assertEquals(2, server.received.size());
        assertTrue(server.received.get(1).body().contains("\"pen\""));
    }

    @Test
    void aMissingSourceIsFetchedThroughTheResolver() throws Exception {
        List<String> asked = new CopyOnWriteArrayList<>();
        RunInput run = RunInput.builder().document(document).workflowId("strict")
                .serverUrlOverride("shop", server.url()).baseUri("file:///flows/shop.arazzo.yaml").build();

        WorkflowResult fetched = engine.execute(run, TestHttpServer.executor(), url -> {
            asked.add(url);
            return OPENAPI;
        }, null);
        assertEquals(List.of("file:///flows/shop.yaml"), asked);
        assertEquals(200, fetched.stepResults().get(0).statusCode());

        // A resolver returning null fails the step with a message naming 'shop', and no request is
        // sent, so the server still holds only the first run's one request.
        WorkflowResult unresolved = engine.execute(run, TestHttpServer.executor(), url -> null, null);
        assertFalse(unresolved.success());
        assertTrue(unresolved.stepResults().get(0).errorMessage().contains("'shop'"), unresolved.rawJson());
        assertTrue(server.received.size() == 1);
    }

    @Test
    void securityHeadersReachTheServer() throws Exception {
        engine.execute(input("strict").securityHeader("Authorization", "Bearer t0ken").build(), TestHttpServer.executor());

        assertEquals("Bearer t0ken", server.received.get(0).headers().get("authorization"));
    }

    @Test
    void anUnknownWorkflowGivesAFailedResultWithTheDriversMessage() throws Exception {
        // An unknown workflow yields a failed result carrying the driver's message, not an
        // exception.
        WorkflowResult result = engine.execute(input("nowhere").build(), TestHttpServer.executor());

        assertFalse(result.success());
        assertEquals("workflow 'nowhere' not found", result.errorMessage());
    }

    @Test
    void aFailingExecutorFailsTheStepAndACancelledOneStopsTheRun() throws Exception {
        // An IOException from the executor fails the step with status 0 and a message built from
        // the exception text.
        WorkflowResult refused = engine.execute(input("strict").build(), request -> {
            throw new java.io.IOException("connection refused");
        });
        assertFalse(refused.success());
        assertEquals(0, refused.stepResults().get(0).statusCode());
        assertEquals("Error: connection refused", refused.stepResults().get(0).errorMessage());

        try {
            // An interrupt plus InterruptedIOException aborts the run with INTERRUPTED and leaves
            // the flag set; the finally block clears it so later tests are unaffected.
            ArazzoException e = assertThrows(ArazzoException.class, () -> engine.execute(input("strict").build(), request -> {
                Thread.currentThread().interrupt();
                throw new java.io.InterruptedIOException("cancelled");
            }));
            assertEquals("INTERRUPTED", e.getCode());
            assertTrue(Thread.currentThread().isInterrupted());
        } finally {
            Thread.interrupted();
        }
    }

    @Test
    void anInterruptedThreadDoesNotStartTheRun() {
        // With the flag already set, execute throws INTERRUPTED before any request reaches the
        // server.
        Thread.currentThread().interrupt();
        try {
            ArazzoException e = assertThrows(ArazzoException.class,
                    () -> engine.execute(input("order").build(), TestHttpServer.executor()));
            assertEquals("INTERRUPTED", e.getCode());
            assertTrue(server.received.isEmpty());
        } finally {
            Thread.interrupted();
        }
    }
}
