/*
 * Runs Arazzo workflows against a local TestHttpServer with telemetry wired to the OpenTelemetry
 * SDK. It checks the spans, step events, metric names and traceparent headers the engine produces.
 * start() builds one SDK, one server and one engine shared by all tests, and clear() empties the
 * finished spans and recorded requests before each test. run() executes a workflow at a given
 * telemetry level and fails unless it succeeds. named() and step() pick finished spans out by name
 * or by step id.
 */
package io.elbetix.arazzo.wasi.otel;

import io.elbetix.arazzo.wasi.ArazzoEngine;
import io.elbetix.arazzo.wasi.RunInput;
import io.elbetix.arazzo.wasi.TestHttpServer;
import io.elbetix.arazzo.wasi.WorkflowResult;
import io.elbetix.arazzo.wasi.telemetry.TelemetryLevel;
import io.elbetix.arazzo.wasi.telemetry.TelemetryOptions;
import io.opentelemetry.api.common.AttributeKey;
import io.opentelemetry.api.trace.propagation.W3CTraceContextPropagator;
import io.opentelemetry.context.propagation.ContextPropagators;
import io.opentelemetry.sdk.OpenTelemetrySdk;
import io.opentelemetry.sdk.metrics.SdkMeterProvider;
import io.opentelemetry.sdk.metrics.data.MetricData;
import io.opentelemetry.sdk.testing.exporter.InMemoryMetricReader;
import io.opentelemetry.sdk.testing.exporter.InMemorySpanExporter;
import io.opentelemetry.sdk.trace.SdkTracerProvider;
import io.opentelemetry.sdk.trace.data.SpanData;
import io.opentelemetry.sdk.trace.export.SimpleSpanProcessor;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.*;

/** Telemetry through the real OpenTelemetry SDK, wired as a caller wires it. */
class TelemetryTest {

    static final String OPENAPI = """
            openapi: 3.0.3
            paths:
              /users/{id}:
                get: {operationId: getUser}
              /users/{name}/orders:
                post: {operationId: createOrder}
            """;

    /**
     * lookup reads name from the GET reply and buy puts it into the POST path, so buy requests
     * /users/ada/orders. outer runs order as a nested workflow through its single step.
     */
    static final String ARAZZO = """
            arazzo: 1.0.1
            info: {title: Shop flows, version: '1'}
            sourceDescriptions: [{name: shop, url: shop.yaml, type: openapi}]
            workflows:
              - workflowId: order
                steps:
                  - stepId: lookup
                    operationId: getUser
                    parameters: [{name: id, in: path, value: '42'}]
                    successCriteria: [{condition: $statusCode == 200}]
                    outputs: {name: $response.body#/name}
                  - stepId: buy
                    operationId: createOrder
                    parameters: [{name: name, in: path, value: $steps.lookup.outputs.name}]
                    successCriteria: [{condition: $statusCode == 201}]
              - workflowId: outer
                steps:
                  - stepId: call
                    workflowId: order
            """;

    static final InMemorySpanExporter spans = InMemorySpanExporter.create();
    static final InMemoryMetricReader metrics = InMemoryMetricReader.create();
    static OpenTelemetrySdk sdk;
    static TestHttpServer server;
    static ArazzoEngine engine;

    @BeforeAll
    static void start() throws Exception {
        // SimpleSpanProcessor exports each span as it ends, so the spans can be read as soon as
        // execute returns. The W3C propagator is set so that traceparent headers can be injected
        // and extracted.
        sdk = OpenTelemetrySdk.builder()
                .setTracerProvider(SdkTracerProvider.builder().addSpanProcessor(SimpleSpanProcessor.create(spans)).build())
                .setMeterProvider(SdkMeterProvider.builder().registerMetricReader(metrics).build())
                .setPropagators(ContextPropagators.create(W3CTraceContextPropagator.getInstance()))
                .build();
        // POST answers 201 and every other method answers 200, which matches the success criteria
        // of buy and lookup.
        server = new TestHttpServer(r -> r.method().equals("POST")
                ? new TestHttpServer.Reply(201, "{\"id\": \"o-1\"}")
                : new TestHttpServer.Reply(200, "{\"name\": \"ada\"}"));
        engine = ArazzoEngine.create();
    }

    @AfterAll
    static void stop() {
        server.close();
        sdk.close();
    }

    @BeforeEach
    void clear() {
        // Metrics are not reset and build up across tests, which is why only metric names are
        // asserted.
        spans.reset();
        server.received.clear();
    }

    static WorkflowResult run(String workflowId, TelemetryOptions.Builder telemetry) throws Exception {
        // The document is parsed on every run. The shop source's server URL is pointed at the
        // local server's random port.
        RunInput input = RunInput.builder().document(engine.parse(ARAZZO).document()).workflowId(workflowId)
                .source("shop", OPENAPI).serverUrlOverride("shop", server.url()).build();
        // Tracer and metrics recorder both come from the same SDK, so spans and metrics reach the
        // in-memory exporter and reader.
        TelemetryOptions options = telemetry.tracer(OtelTracer.create(sdk)).metrics(OtelMetricsRecorder.create(sdk)).build();
        WorkflowResult result = engine.execute(input, TestHttpServer.executor(), null, null, null, options);
        assertTrue(result.success(), result.rawJson());
        return result;
    }

    static List<SpanData> named(String name) {
        return spans.getFinishedSpanItems().stream().filter(s -> s.getName().equals(name)).collect(Collectors.toList());
    }

    /**
     * Step spans are told apart by their arazzo.step.id attribute and the first match is taken. A
     * missing span fails with an AssertionError naming the step.
     */
    static SpanData step(String stepId) {
        return named("arazzo.step.execute").stream()
                .filter(s -> stepId.equals(s.getAttributes().get(AttributeKey.stringKey("arazzo.step.id"))))
                .findFirst().orElseThrow(() -> new AssertionError("no span for step " + stepId));
    }

    @Test
    void verboseNestsStepSpansAndCriteriaUnderTheWorkflowSpan() throws Exception {
        run("order", TelemetryOptions.builder().level(TelemetryLevel.VERBOSE));

        SpanData workflow = named("arazzo.workflow").get(0);
        List<SpanData> http = named("arazzo.http");
        assertEquals(2, http.size());
        // Both HTTP spans sit directly under the workflow span. Each request's traceparent must be
        // built from the i-th finished HTTP span as "00-", trace id, span id and flags in hex,
        // paired with the i-th request the server received.
        for (int i = 0; i < 2; i++) {
            assertEquals(workflow.getSpanId(), http.get(i).getParentSpanId());
            assertEquals("00-" + http.get(i).getTraceId() + "-" + http.get(i).getSpanId() + "-"
                    + http.get(i).getSpanContext().getTraceFlags().asHex(), server.received.get(i).headers().get("traceparent"));
        }
        for (String stepId : List.of("lookup", "buy")) {
            SpanData step = step(stepId);
            assertEquals(workflow.getSpanId(), step.getParentSpanId());
            // At verbose level, each step span must have at least one criteria evaluation span as
            // a child.
            assertTrue(named("arazzo.criteria.evaluate").stream().anyMatch(c -> c.getParentSpanId().equals(step.getSpanId())), stepId);
        }

        // Collecting from the reader gathers everything recorded so far, including runs from
        // earlier tests.
        List<String> recorded = metrics.collectAllMetrics().stream().map(MetricData::getName).collect(Collectors.toList());
        assertTrue(recorded.containsAll(List.of("arazzo.http.duration", "arazzo.workflow.executions")), recorded.toString());
    }

    @Test
    void basicRecordsStepsAsEventsOnTheWorkflowSpan() throws Exception {
        run("order", TelemetryOptions.builder().level(TelemetryLevel.BASIC));

        // At basic level no step spans are made. Each step appears instead as an arazzo.step event
        // on the workflow span, in execution order.
        assertEquals(List.of(), named("arazzo.step.execute"));
        List<String> events = named("arazzo.workflow").get(0).getEvents().stream()
                .filter(e -> e.getName().equals("arazzo.step"))
                .map(e -> e.getAttributes().get(AttributeKey.stringKey("arazzo.step.id")))
                .collect(Collectors.toList());
        assertEquals(List.of("lookup", "buy"), events);
    }

    @Test
    void aCalledWorkflowsStepsNestUnderTheCallingStep() throws Exception {
        run("outer", TelemetryOptions.builder().level(TelemetryLevel.VERBOSE));

        SpanData call = step("call");
        // The call step sits under the first finished workflow span, and the called workflow's
        // steps sit directly under the call step. The qualified id joins calling workflow, calling
        // step and called workflow with slashes.
        assertEquals(named("arazzo.workflow").get(0).getSpanId(), call.getParentSpanId());
        assertEquals(call.getSpanId(), step("lookup").getParentSpanId());
        assertEquals(call.getSpanId(), step("buy").getParentSpanId());
        assertEquals("outer/call/order", step("buy").getAttributes().get(AttributeKey.stringKey("arazzo.qualified_workflow_id")));
    }

    @Test
    void anInboundTraceparentPutsTheWorkflowIntoThatTrace() throws Exception {
        String traceId = "4bf92f3577b34da6a3ce929d0e0e4736";
        // The inbound header carries version 00, a trace id, a parent span id and flags 01. The
        // workflow span must take that trace id and use the given span id as its parent.
        run("order", TelemetryOptions.builder().level(TelemetryLevel.BASIC)
                .inbound("traceparent", "00-" + traceId + "-00f067aa0ba902b7-01"));

        SpanData workflow = named("arazzo.workflow").get(0);
        assertEquals(traceId, workflow.getTraceId());
        assertEquals("00f067aa0ba902b7", workflow.getParentSpanId());
    }
}
