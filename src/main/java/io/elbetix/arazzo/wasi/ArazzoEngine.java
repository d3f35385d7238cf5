package io.elbetix.arazzo.wasi;

import com.dylibso.chicory.runtime.TrapException;
import com.dylibso.chicory.runtime.WasmRuntimeException;
import com.dylibso.chicory.wasm.Parser;
import com.dylibso.chicory.wasm.WasmModule;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.elbetix.arazzo.wasi.telemetry.ContextHandle;
import io.elbetix.arazzo.wasi.telemetry.MetricsRecorder;
import io.elbetix.arazzo.wasi.telemetry.Redaction;
import io.elbetix.arazzo.wasi.telemetry.SafeMetricsRecorder;
import io.elbetix.arazzo.wasi.telemetry.SafeTracer;
import io.elbetix.arazzo.wasi.telemetry.SpanHandle;
import io.elbetix.arazzo.wasi.telemetry.SpanKind;
import io.elbetix.arazzo.wasi.telemetry.SpanOutcome;
import io.elbetix.arazzo.wasi.telemetry.SpanScope;
import io.elbetix.arazzo.wasi.telemetry.SpanSpec;
import io.elbetix.arazzo.wasi.telemetry.SpanStatus;
import io.elbetix.arazzo.wasi.telemetry.TelemetryLevel;
import io.elbetix.arazzo.wasi.telemetry.TelemetryOptions;
import io.elbetix.arazzo.wasi.telemetry.Tracer;

import java.io.File;
import java.io.InterruptedIOException;
import java.net.http.HttpTimeoutException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CancellationException;
import java.util.concurrent.TimeoutException;

/**
 * Public entry point for Arazzo-WASI.
 *
 * <p>Each public method creates a fresh {@link ArazzoWasi} (WASM instance),
 * delegates to it, and closes it after the call completes. The WASM module
 * is parsed once at construction time.
 *
 * <h3>Usage</h3>
 * <pre>{@code
 * try (ArazzoEngine engine = ArazzoEngine.create()) {
 *     ParseResult parsed = engine.parse(yaml);
 *     ValidationResult validated = engine.validate(yaml);
 * }
 * }</pre>
 */
public class ArazzoEngine implements AutoCloseable {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final WasmModule module;
    private final File wasmFile;

    private ArazzoEngine(Path wasmPath) {
        if (wasmPath == null) {
            throw new IllegalArgumentException("wasmPath must not be null");
        }
        if (!Files.isRegularFile(wasmPath)) {
            throw new IllegalArgumentException("wasmPath does not exist or is not a regular file: " + wasmPath);
        }
        this.wasmFile = wasmPath.toFile();
        // The module is parsed once here and reused by every instance this engine creates.
        this.module = Parser.parse(wasmFile);
    }

    /**
     * Creates an engine using the path from {@link ArazzoWasi#resolveWasmPath()}.
     *
     * @throws IllegalArgumentException if the resolved path is null or not a regular file
     */
    public static ArazzoEngine create() {
        return new ArazzoEngine(ArazzoWasi.resolveWasmPath());
    }

    /**
     * Creates an engine using an explicit path to the Arazzo WASM binary.
     *
     * @param wasmPath path to the WASM binary (must not be null)
     * @throws IllegalArgumentException if {@code wasmPath} is null or not a regular file
     */
    public static ArazzoEngine create(Path wasmPath) {
        return new ArazzoEngine(wasmPath);
    }

    /**
     * Parse Arazzo YAML or JSON source text.
     *
     * @param yamlOrJson Arazzo document as YAML or JSON text
     * @return parse result; {@link ParseResult#document()} is null when parsing failed
     * @throws ArazzoException on WASM invocation failure
     */
    public ParseResult parse(String yamlOrJson) throws ArazzoException {
        // Every call builds a new instance from the shared parsed module. Try-with-resources
        // closes it even when the call throws.
        try (ArazzoWasi wasi = new ArazzoWasi(module, wasmFile)) {
            return wasi.parse(yamlOrJson);
        }
    }

    /**
     * Validate an Arazzo document from source text.
     *
     * <p>Parses the source first; if no document results, the parse diagnostics are
     * returned with {@code valid=false}. Otherwise the parsed document is validated and
     * any parse diagnostics are prepended to the validation diagnostics.
     *
     * @param yamlOrJson raw Arazzo YAML or JSON text
     * @return validation result
     * @throws ArazzoException on WASM invocation failure
     */
    public ValidationResult validate(String yamlOrJson) throws ArazzoException {
        ParseResult parsed = parse(yamlOrJson);
        List<Diagnostic> parseDiags = parsed.diagnostics();
        if (parsed.document() == null) {
            // The parse diagnostics are copied into a new unmodifiable list, so the result does
            // not expose the parse result's own list.
            return new ValidationResult(false, Collections.unmodifiableList(new ArrayList<>(parseDiags)));
        }
        // The document is sent to validation as its toString() text.
        ValidationResult validation = validateParsed(parsed.document().toString());
        if (!parseDiags.isEmpty()) {
            // Parse diagnostics come before validation diagnostics, and the validity flag comes
            // only from validation.
            List<Diagnostic> merged = new ArrayList<>(parseDiags);
            merged.addAll(validation.diagnostics());
            return new ValidationResult(validation.valid(), Collections.unmodifiableList(merged));
        }
        return validation;
    }

    /**
     * Internal overload — validates an already-parsed document given as JSON text.
     *
     * @param documentJson parsed document as JSON string
     * @return structured validation result
     * @throws ArazzoException on WASM invocation failure
     */
    ValidationResult validateParsed(String documentJson) throws ArazzoException {
        try (ArazzoWasi wasi = new ArazzoWasi(module, wasmFile)) {
            return wasi.validate(documentJson);
        }
    }

    /**
     * Bundle a routing + sub-workflow document.
     *
     * @param input bundle input envelope
     * @return bundle result
     * @throws ArazzoException on WASM invocation failure
     */
    public BundleResult bundle(BundleInput input) throws ArazzoException {
        try (ArazzoWasi wasi = new ArazzoWasi(module, wasmFile)) {
            return wasi.bundle(input.toJson());
        }
    }

    /**
     * Bundle a routing + sub-workflow document from a JSON string.
     *
     * @param bundleInputJson bundle input JSON envelope
     * @return bundle result
     * @throws ArazzoException on WASM invocation failure
     */
    public BundleResult bundle(String bundleInputJson) throws ArazzoException {
        try (ArazzoWasi wasi = new ArazzoWasi(module, wasmFile)) {
            return wasi.bundle(bundleInputJson);
        }
    }

    /**
     * Load a pre-bundled Arazzo document.
     *
     * @param bundledDocumentJson pre-bundled Arazzo JSON string
     * @return bundle result
     * @throws ArazzoException on WASM invocation failure
     */
    public BundleResult loadBundled(String bundledDocumentJson) throws ArazzoException {
        try (ArazzoWasi wasi = new ArazzoWasi(module, wasmFile)) {
            return wasi.loadBundled(bundledDocumentJson);
        }
    }

    /**
     * Generate an Arazzo workflow from an A2A card.
     *
     * @param cardJson A2A card JSON
     * @param cardUrl  card URL
     * @param options  generate options
     * @return generate result with the generated document JSON and diagnostics
     * @throws ArazzoException on WASM invocation failure
     */
    public GenerateResult generateFromCard(String cardJson, String cardUrl, JsonNode options)
            throws ArazzoException {
        try (ArazzoWasi wasi = new ArazzoWasi(module, wasmFile)) {
            ArazzoWasi.RawResult raw = wasi.generateFromCard(cardJson, cardUrl, options);
            JsonNode payload = raw.payload();

            // Extract the generated document from result as JSON text
            String arazzoJson = payload.path("result").toString();

            // Extract diagnostics
            List<Diagnostic> diagnostics = new ArrayList<>();
            JsonNode diagsNode = payload.path("diagnostics");
            // A diagnostics value that is not an array is ignored, and array entries that are not
            // objects are skipped.
            if (diagsNode.isArray()) {
                for (JsonNode d : diagsNode) {
                    if (d != null && d.isObject()) {
                        diagnostics.add(Diagnostic.fromJson(d));
                    }
                }
            }

            return new GenerateResult(arazzoJson, raw.rawJson(), diagnostics);
        }
    }

    /**
     * Pre-shake a collection of API source specifications.
     *
     * @param inputJson sources JSON string
     * @return pre-shake result payload as a JsonNode
     * @throws ArazzoException on WASM invocation failure
     */
    public JsonNode preShake(String inputJson) throws ArazzoException {
        try (ArazzoWasi wasi = new ArazzoWasi(module, wasmFile)) {
            ArazzoWasi.RawResult raw = wasi.preShake(inputJson);
            return raw.payload();
        }
    }

    /**
     * Execute the Arazzo request-loop orchestrator.
     *
     * <p>Drives the WASM request-loop to completion, servicing every request from the
     * core synchronously:
     * <ul>
     *   <li>HTTP requests → {@link HttpExecutor#execute(HttpRequest)}</li>
     *   <li>sleep requests → {@link Thread#sleep(long)}</li>
     *   <li>stream requests → {@link StreamExecutor#execute(StreamRequest)}</li>
     *   <li>resolve requests → {@link DocumentResolver}</li>
     *   <li>message requests → {@link MessageExecutor}</li>
     * </ul>
     *
     * <p>Each call uses a fresh WASM instance — no state is shared between runs.
     *
     * @param input    the typed run input envelope
     * @param executor the HTTP executor (must not be null)
     * @return the workflow result — check {@link WorkflowResult#success()} to determine outcome
     * @throws ArazzoException on WASM/protocol errors during execution
     * @throws IllegalArgumentException when {@code executor} is null
     */
    public WorkflowResult execute(RunInput input, HttpExecutor executor) throws ArazzoException {
        return execute(input, executor, null, null);
    }

    /**
     * Execute the Arazzo request-loop orchestrator from a raw JSON string.
     *
     * @param runInputJson run-input JSON string — typically {@code RunInput.toJson()}
     * @param executor     the HTTP executor (must not be null)
     * @return the workflow result — check {@link WorkflowResult#success()} to determine outcome
     * @throws ArazzoException on WASM/protocol errors during execution
     * @throws IllegalArgumentException when {@code executor} is null
     */
    public WorkflowResult execute(String runInputJson, HttpExecutor executor) throws ArazzoException {
        return execute(runInputJson, executor, null, null);
    }

    /**
     * Execute the Arazzo request-loop orchestrator with document-resolver and stream callbacks.
     *
     * @param input          the typed run input envelope
     * @param executor       the HTTP executor (must not be null)
     * @param resolver       optional source-document resolver (null → core is resumed with {@code null})
     * @param streamExecutor optional stream executor (null → default stream executor)
     * @return the workflow result
     * @throws ArazzoException on WASM/protocol errors during execution
     * @throws IllegalArgumentException when {@code executor} is null
     */
    public WorkflowResult execute(RunInput input, HttpExecutor executor,
            DocumentResolver resolver, StreamExecutor streamExecutor) throws ArazzoException {
        return execute(input.toJson(), executor, resolver, streamExecutor, null);
    }

    /**
     * Execute the Arazzo request-loop orchestrator with a {@link MessageExecutor} for
     * message steps.
     *
     * <p>With a null {@code messageExecutor}, message steps are resumed with a
     * {@code no_transport} result.
     *
     * @param input           the typed run input envelope
     * @param executor        the HTTP executor (must not be null)
     * @param resolver        optional source-document resolver (null → core is resumed with {@code null})
     * @param streamExecutor  optional stream executor (null → default stream executor)
     * @param messageExecutor optional message transport executor (null → no transport)
     * @return the workflow result
     * @throws ArazzoException on WASM/protocol errors during execution
     * @throws IllegalArgumentException when {@code executor} is null
     */
    public WorkflowResult execute(RunInput input, HttpExecutor executor,
            DocumentResolver resolver, StreamExecutor streamExecutor, MessageExecutor messageExecutor)
            throws ArazzoException {
        return execute(input.toJson(), executor, resolver, streamExecutor, messageExecutor);
    }

    /**
     * Execute the Arazzo request-loop orchestrator with all host callbacks and telemetry options.
     *
     * @param input           the typed run input envelope
     * @param executor        the HTTP executor (must not be null)
     * @param resolver        optional source-document resolver
     * @param streamExecutor  optional stream executor
     * @param messageExecutor optional message transport executor
     * @param telemetry       the telemetry options (null → disabled)
     * @return the workflow result
     * @throws ArazzoException on WASM/protocol errors during execution
     * @throws IllegalArgumentException when {@code executor} is null
     */
    public WorkflowResult execute(RunInput input, HttpExecutor executor,
            DocumentResolver resolver, StreamExecutor streamExecutor, MessageExecutor messageExecutor,
            TelemetryOptions telemetry) throws ArazzoException {
        return execute(input.toJson(), executor, resolver, streamExecutor, messageExecutor, telemetry);
    }

    /**
     * Execute the Arazzo request-loop orchestrator from a JSON string with
     * document-resolver and stream callbacks.
     *
     * @param runInputJson   run-input JSON string — typically {@code RunInput.toJson()}
     * @param executor       the HTTP executor (must not be null)
     * @param resolver       optional source-document resolver (null → core is resumed with {@code null})
     * @param streamExecutor optional stream executor (null → default stream executor)
     * @return the workflow result — check {@link WorkflowResult#success()} to determine outcome
     * @throws ArazzoException on WASM/protocol errors during execution
     * @throws IllegalArgumentException when {@code executor} is null
     */
    public WorkflowResult execute(String runInputJson, HttpExecutor executor,
            DocumentResolver resolver, StreamExecutor streamExecutor) throws ArazzoException {
        return execute(runInputJson, executor, resolver, streamExecutor, null);
    }

    /**
     * Execute the Arazzo request-loop orchestrator from a JSON string with all host
     * callbacks and telemetry disabled.
     *
     * <p>The result is returned (not thrown) whether the workflow succeeded or failed;
     * check {@link WorkflowResult#success()} to decide.
     *
     * @param runInputJson    run-input JSON string — typically {@code RunInput.toJson()}
     * @param executor        the HTTP executor (must not be null)
     * @param resolver        optional source-document resolver (null → core is resumed with {@code null})
     * @param streamExecutor  optional stream executor (null → default stream executor)
     * @param messageExecutor optional message transport executor (null → no transport)
     * @return the workflow result — check {@link WorkflowResult#success()} to determine outcome
     * @throws ArazzoException on WASM/protocol errors during execution
     * @throws IllegalArgumentException when {@code executor} is null
     */
    public WorkflowResult execute(String runInputJson, HttpExecutor executor,
            DocumentResolver resolver, StreamExecutor streamExecutor,
            MessageExecutor messageExecutor) throws ArazzoException {
        // A null TelemetryOptions is also mapped to disabled in the final overload.
        return execute(runInputJson, executor, resolver, streamExecutor, messageExecutor, TelemetryOptions.disabled());
    }

    /**
     * Executes a workflow governed by the given {@link TelemetryOptions}.
     *
     * <p>The core's telemetry is drained only when the configured level drains and the
     * workflow span is recording.
     *
     * @param telemetry the telemetry options (null -> disabled)
     */
    public WorkflowResult execute(String runInputJson, HttpExecutor executor,
            DocumentResolver resolver, StreamExecutor streamExecutor,
            MessageExecutor messageExecutor, TelemetryOptions telemetry) throws ArazzoException {
        // The executor is checked before any span is started, so a null executor never leaves a
        // workflow span or metric behind.
        if (executor == null) {
            throw new IllegalArgumentException("HttpExecutor must not be null");
        }
        // The tracer and metrics recorder are wrapped in their Safe variants before use.
        TelemetryOptions tel = telemetry == null ? TelemetryOptions.disabled() : telemetry;
        Tracer tracer = new SafeTracer(tel.tracer());
        MetricsRecorder metrics = new SafeMetricsRecorder(tel.metrics());

        // The parent context comes from the caller's inbound carrier, so the workflow span joins
        // the caller's trace when one is supplied.
        ContextHandle parentContext = tracer.extract(tel.inboundCarrier());
        Map<String, Object> rootAttributes = new LinkedHashMap<>();
        rootAttributes.put("arazzo.abi.version", (long) ArazzoWasi.EXPECTED_ABI_VERSION);
        SpanScope workflow = tracer.startSpan(
                new SpanSpec("arazzo.workflow", SpanKind.INTERNAL, rootAttributes),
                parentContext);
        SpanHandle workflowSpan = workflow.span();
        ContextHandle workflowContext = workflow.context();

        boolean spanClosed = false;
        // Draining happens only when the configured level drains and the workflow span is actually
        // recording. In every other case the effective level is OFF, so no _telemetry block is
        // injected, no I/O windows are collected and no drain is attempted.
        TelemetryLevel effectiveLevel = tel.level().drains() && tracer.isRecording(workflowSpan)
                ? tel.level() : TelemetryLevel.OFF;
        boolean drainEnabled = effectiveLevel.drains();
        String runJson = runInputJson;
        // The list stays null when draining is off, and recordIoYield treats a null sink as a
        // no-op. The handlers below can therefore call it unconditionally.
        List<TelemetryReparenter.IoYield> ioYields = null;
        if (drainEnabled) {
            ioYields = new ArrayList<>();
            // Each execution gets a fresh random run id, which is sent to the core inside the
            // injected _telemetry block.
            runJson = injectTelemetry(runInputJson, UUID.randomUUID().toString(), effectiveLevel);
        }

        try (ArazzoWasi loopWasi = new ArazzoWasi(module, wasmFile)) {
            // Fail fast on a pre-interrupted thread before starting the run.
            if (Thread.currentThread().isInterrupted()) {
                throw new ArazzoException("INTERRUPTED", "Thread interrupted before workflow execution", true);
            }
            ArazzoWasi.RunResult result = loopWasi.runStart(runJson);
            // The same token identifies this run for every resume, the drain and the final
            // runFree.
            int token = result.token();
            WorkflowResult wf;
            try {
                // STATUS_OK = done, STATUS_ERROR = failed; everything else is a host request.
                while (result.status() != ArazzoWasi.STATUS_OK
                        && result.status() != ArazzoWasi.STATUS_ERROR) {
                    if (result.status() == ArazzoWasi.STATUS_NEED_HTTP) {
                        // Need HTTP
                        JsonNode payload = result.payload();
                        if (payload == null) {
                            throw new ArazzoException("PROTOCOL_ERROR",
                                    "STATUS_NEED_HTTP with null payload", false);
                        }
                        HttpRequest req = HttpRequest.fromJson(payload.path("request"));
                        Map<String, Object> httpAttrs = new LinkedHashMap<>();
                        httpAttrs.put("http.request.method", req.method());
                        httpAttrs.put("url.full", Redaction.stripQuery(req.url()));
                        // Instant records the wall-clock window used for re-parenting, and
                        // nanoTime measures the monotonic duration used for the metric.
                        Instant ioStart = Instant.now();
                        SpanScope ioScope = tracer.startSpan(
                                new SpanSpec("arazzo.http", SpanKind.CLIENT, httpAttrs),
                                workflowContext);
                        // Trace headers go on a copy of the request. The original request still
                        // supplies the method for the span attribute and the metric.
                        HttpRequest outbound = withInjectedTraceparent(tracer, ioScope.context(), req);
                        long startNanos = System.nanoTime();
                        HttpResponse resp;
                        try {
                            resp = executor.execute(outbound);
                        } catch (Exception e) {
                            // Cancellation is detected from the interrupt flag, an
                            // InterruptedException anywhere in the cause chain, or a
                            // CancellationException. The flag is re-set so the caller still sees
                            // the interrupt, and the I/O span is ended before the throw so it is
                            // not left open.
                            if (Thread.currentThread().isInterrupted() || isHostCancellation(e)
                                    || e instanceof CancellationException) {
                                Thread.currentThread().interrupt();
                                recordIoYield(ioYields, "http", ioStart, Instant.now());
                                tracer.endSpan(ioScope.span(),
                                        SpanOutcome.error("cancelled", Map.of()));
                                throw new ArazzoException("INTERRUPTED",
                                        "Workflow cancelled during http", true);
                            }
                            // Any other executor failure does not abort the run. The core is
                            // resumed with a status-0 response whose body starts with "Error: ",
                            // and it decides how the step fails.
                            resp = new HttpResponse(0, Map.of(), "Error: " + errorMessage(e));
                        }
                        if (resp == null) {
                            resp = new HttpResponse(0, Map.of(), "Error: executor returned null");
                        }
                        // The result is a fractional millisecond value, so 1_500_000 ns becomes
                        // 1.5 ms.
                        double elapsedMs = (System.nanoTime() - startNanos) / 1_000_000.0;
                        int statusCode = resp.statusCode();
                        recordIoYield(ioYields, "http", ioStart, Instant.now());
                        Map<String, Object> httpEnd = Map.of("http.response.status_code", statusCode);
                        // Only a status of 0, meaning the executor failed or returned null, marks
                        // the span as an error. Responses such as 404 or 500 leave the status
                        // UNSET.
                        tracer.endSpan(ioScope.span(), statusCode > 0
                                ? new SpanOutcome(SpanStatus.UNSET, null, httpEnd)
                                : SpanOutcome.error("http.error", httpEnd));
                        // A failed call is recorded with status code 0.
                        metrics.recordHttpDuration(elapsedMs, req.method(), statusCode);
                        result = resumeCore(loopWasi, token, resp.toJson());
                    } else if (result.status() == ArazzoWasi.STATUS_NEED_SLEEP) {
                        // Need sleep
                        JsonNode payload = result.payload();
                        // A missing payload or missing duration_ms yields 0. No sleep happens, but
                        // the span is still recorded and the core is resumed.
                        long durationMs = payload != null ? payload.path("duration_ms").asLong(0) : 0L;
                        Instant ioStart = Instant.now();
                        SpanScope ioScope = tracer.startSpan(
                                SpanSpec.of("arazzo.sleep", SpanKind.INTERNAL),
                                workflowContext);
                        long startNanos = System.nanoTime();
                        // Zero and negative durations skip the sleep. Thread.sleep would reject a
                        // negative value.
                        if (durationMs > 0) {
                            try {
                                Thread.sleep(durationMs);
                            } catch (InterruptedException ie) {
                                Thread.currentThread().interrupt();
                                // Integer division truncates, so 2_999_999 ns records as 2 ms.
                                long interruptedMs = (System.nanoTime() - startNanos) / 1_000_000;
                                recordIoYield(ioYields, "sleep", ioStart, Instant.now());
                                tracer.endSpan(ioScope.span(),
                                        SpanOutcome.error("cancelled", Map.of(
                                                "arazzo.sleep_ms", interruptedMs)));
                                throw new ArazzoException("INTERRUPTED",
                                        "Sleep interrupted", true);
                            }
                        }
                        long elapsedMs = (System.nanoTime() - startNanos) / 1_000_000;
                        recordIoYield(ioYields, "sleep", ioStart, Instant.now());
                        tracer.endSpan(ioScope.span(), SpanOutcome.ok(Map.of(
                                "arazzo.sleep_ms", elapsedMs)));
                        result = resumeCore(loopWasi, token, "{}");
                    } else if (result.status() == ArazzoWasi.STATUS_NEED_RESOLVE) {
                        // Need resolve
                        JsonNode resolvePayload = result.payload();
                        // A missing payload or missing url resolves as the empty string.
                        String url = resolvePayload != null
                                ? resolvePayload.path("url").asText("") : "";
                        Instant ioStart = Instant.now();
                        SpanScope ioScope = tracer.startSpan(
                                new SpanSpec("arazzo.resolve", SpanKind.CLIENT,
                                        Map.of("arazzo.resolve_url", Redaction.stripQuery(url))),
                                workflowContext);
                        Map<String, String> resolveCarrier = new LinkedHashMap<>();
                        // The carrier holds the resolve span's trace context and is handed to the
                        // resolver so it can propagate that context.
                        tracer.inject(ioScope.context(), resolveCarrier);
                        // The core receives the JSON literal null in three cases: no resolver is
                        // given, the resolver returns null, or it fails without being cancelled.
                        String resolvedJson = "null";
                        String resolveError = null;
                        if (resolver != null) {
                            try {
                                String doc = resolver.resolve(url, resolveCarrier);
                                if (doc != null) {
                                    resolvedJson = doc;
                                }
                            } catch (Exception re) {
                                if (Thread.currentThread().isInterrupted()
                                        || isHostCancellation(re)
                                        || re instanceof CancellationException) {
                                    Thread.currentThread().interrupt();
                                    recordIoYield(ioYields, "resolve", ioStart, Instant.now());
                                    tracer.endSpan(ioScope.span(),
                                            SpanOutcome.error("cancelled", Map.of()));
                                    throw new ArazzoException("INTERRUPTED",
                                            "Workflow cancelled during resolve", true);
                                }
                                // A failure that is not a cancellation is reported on the span
                                // only. The core still gets null.
                                resolveError = "resolve.error";
                                resolvedJson = "null";
                            }
                        }
                        recordIoYield(ioYields, "resolve", ioStart, Instant.now());
                        tracer.endSpan(ioScope.span(), resolveError != null
                                ? SpanOutcome.error(resolveError, Map.of())
                                : new SpanOutcome(SpanStatus.UNSET, null, Map.of()));
                        result = resumeCore(loopWasi, token, resolvedJson);
                    } else if (result.status() == ArazzoWasi.STATUS_NEED_STREAM) {
                        // Need stream
                        JsonNode streamPayload = result.payload();
                        if (streamPayload == null) {
                            throw new ArazzoException("PROTOCOL_ERROR",
                                    "STATUS_NEED_STREAM with null payload", false);
                        }
                        StreamRequest streamReq = StreamRequest.fromJson(
                                streamPayload.path("request"));
                        Instant ioStart = Instant.now();
                        SpanScope ioScope = tracer.startSpan(
                                new SpanSpec("arazzo.stream", SpanKind.CLIENT,
                                        Map.of("url.full", Redaction.stripQuery(streamReq.url()))),
                                workflowContext);
                        StreamRequest outboundStream = withInjectedTraceparent(tracer, ioScope.context(), streamReq);
                        // When no stream executor is passed, a new default executor is created for
                        // each stream request.
                        StreamExecutor effectiveStreamExecutor = streamExecutor != null
                                ? streamExecutor : new DefaultStreamExecutor();
                        boolean streamFailed = false;
                        StreamResponse streamResp;
                        try {
                            streamResp = effectiveStreamExecutor.execute(outboundStream);
                        } catch (Exception e) {
                            if (Thread.currentThread().isInterrupted()
                                    || isHostCancellation(e)
                                    || e instanceof CancellationException) {
                                Thread.currentThread().interrupt();
                                recordIoYield(ioYields, "stream", ioStart, Instant.now());
                                tracer.endSpan(ioScope.span(), SpanOutcome.error("cancelled", Map.of()));
                                throw new ArazzoException("INTERRUPTED",
                                        "Workflow cancelled during stream", true);
                            }
                            streamFailed = true;
                            // A failed stream resumes the core with status 0, no events and the
                            // error message, and it does not abort the run.
                            streamResp = new StreamResponse(0, Map.of(),
                                    Collections.emptyList(), errorMessage(e));
                        }
                        // A null event list counts as zero events received.
                        int eventsReceived = streamResp.events() != null
                                ? streamResp.events().size() : 0;
                        recordIoYield(ioYields, "stream", ioStart, Instant.now());
                        tracer.endSpan(ioScope.span(), streamFailed
                                ? SpanOutcome.error("stream.error", Map.of())
                                : SpanOutcome.ok(Map.of("arazzo.events_received", (long) eventsReceived)));
                        result = resumeCore(loopWasi, token, streamResp.toJson());
                    } else if (result.status() == ArazzoWasi.STATUS_NEED_MESSAGE) {
                        // Need message
                        JsonNode msgPayload = result.payload();
                        if (msgPayload == null) {
                            throw new ArazzoException("PROTOCOL_ERROR",
                                    "STATUS_NEED_MESSAGE with null payload", false);
                        }
                        // Any action other than "receive", including a missing one, is handled as
                        // a send.
                        String action = msgPayload.path("action").asText("");
                        boolean isReceive = "receive".equals(action);
                        MessageRequest msgReq = MessageRequest.fromJson(msgPayload.path("request"));
                        Map<String, Object> msgAttrs = new LinkedHashMap<>();
                        msgAttrs.put("arazzo.action", action);
                        msgAttrs.put("arazzo.channel", msgReq.channel());
                        Instant ioStart = Instant.now();
                        // Receive spans open after the call so producer links from the
                        // response headers can be attached; the fallbacks below open the
                        // span when no response was obtained.
                        SpanScope ioScope = isReceive ? null : tracer.startSpan(
                                new SpanSpec("arazzo.message", SpanKind.CLIENT, msgAttrs),
                                workflowContext);
                        String messageError = null;
                        String resumeJson;
                        if (messageExecutor == null) {
                            if (ioScope == null) {
                                ioScope = tracer.startSpan(
                                        SpanSpec.at("arazzo.message", SpanKind.CLIENT, msgAttrs, ioStart),
                                        workflowContext);
                            }
                            messageError = "message.no_transport";
                            // Without a message executor the span is marked as an error and the
                            // core is resumed with a no_transport result.
                            resumeJson = "{\"kind\":\"no_transport\"}";
                        } else {
                            try {
                                MessageResponse resp = isReceive
                                        ? messageExecutor.receive(msgReq)
                                        : messageExecutor.send(
                                                withInjectedTraceparent(tracer, ioScope.context(), msgReq));
                                if (resp == null) {
                                    // A null response is treated as an empty response rather than
                                    // as an error.
                                    resp = MessageResponse.empty();
                                }
                                if (isReceive) {
                                    // The span is opened at ioStart, so it still covers the whole
                                    // receive call even though it is created after the call
                                    // returns.
                                    ioScope = tracer.startSpan(
                                            SpanSpec.at("arazzo.message", SpanKind.CLIENT, msgAttrs, ioStart)
                                                    .withLinks(producerLinks(tracer, resp.headers())),
                                            workflowContext);
                                }
                                resumeJson = "{\"kind\":\"ok\",\"response\":" + resp.toJson() + "}";
                            } catch (Exception e) {
                                // On this path a receive failure has no span yet. One is opened
                                // here so that both the cancellation path and the error path can
                                // end it.
                                if (ioScope == null) {
                                    ioScope = tracer.startSpan(
                                            SpanSpec.at("arazzo.message", SpanKind.CLIENT, msgAttrs, ioStart),
                                            workflowContext);
                                }
                                if (Thread.currentThread().isInterrupted()
                                        || isHostCancellation(e)
                                        || e instanceof CancellationException) {
                                    Thread.currentThread().interrupt();
                                    recordIoYield(ioYields, "message", ioStart, Instant.now());
                                    tracer.endSpan(ioScope.span(),
                                            SpanOutcome.error("cancelled", Map.of()));
                                    throw new ArazzoException("INTERRUPTED",
                                            "Workflow cancelled during message", true);
                                }
                                messageError = "message.error";
                                // A timeout is detected when the cause chain contains any of the
                                // timeout exception types. When the exception has no message, the
                                // text falls back to "timeout" or to the exception's simple class
                                // name.
                                boolean timeout = isTimeoutException(e);
                                String fallback = timeout
                                        ? "timeout"
                                        : e.getClass().getSimpleName();
                                resumeJson = buildErrorResume(
                                        e.getMessage() != null ? e.getMessage() : fallback,
                                        timeout);
                            }
                        }
                        recordIoYield(ioYields, "message", ioStart, Instant.now());
                        tracer.endSpan(ioScope.span(), messageError != null
                                ? SpanOutcome.error(messageError, Map.of())
                                : SpanOutcome.ok());
                        // Message results go through their own resume entry point, and the other
                        // request kinds use runResume.
                        result = resumeCoreMessage(loopWasi, token, resumeJson);
                    } else {
                        throw new ArazzoException("UNEXPECTED_STATUS",
                                "Unexpected status: " + result.status(), false);
                    }
                }
                if (result.status() == ArazzoWasi.STATUS_OK) {
                    // A successful payload is parsed into the result, and its JSON text is kept
                    // alongside it.
                    wf = WorkflowResult.fromJson(result.payload(), result.payload().toString());
                } else if (result.status() == ArazzoWasi.STATUS_ERROR) {
                    JsonNode errorPayload = result.payload();
                    // For a failed run, the message field is expected to hold a serialized
                    // workflow result. When it does not parse, a failed result is built instead
                    // that carries the raw message text and the full error payload.
                    String messageStr = errorPayload.path("message").asText("");
                    try {
                        JsonNode workflowResultNode = MAPPER.readTree(messageStr);
                        wf = WorkflowResult.fromJson(workflowResultNode, messageStr);
                    } catch (Exception parseEx) {
                        wf = new WorkflowResult("", false, null,
                                Collections.emptyList(), Collections.emptyList(), messageStr, 0L, errorPayload.toString());
                    }
                } else {
                    throw new ArazzoException("UNEXPECTED_STATUS",
                            "Unexpected terminal status: " + result.status(), false);
                }
            } finally {
                // Drain the run's telemetry while the token is still live and
                // re-parent it into the workflow trace.
                if (drainEnabled) {
                    try {
                        JsonNode drainPayload = loopWasi.telemetryDrain(token, 1);
                        TelemetryReparenter.reparent(tracer, workflow, effectiveLevel, drainPayload, ioYields);
                    } catch (RuntimeException ignored) {
                        // Best-effort: a drain failure must never mask the workflow result.
                    }
                }
                // This runs on every exit from the loop, including protocol errors and
                // cancellations, so the token is released before the instance itself is closed.
                loopWasi.runFree(token);
            }
            // The span and metric are closed only after the token has been freed. Setting
            // spanClosed afterwards stops the handlers below from closing them again.
            endWorkflowSpan(tracer, workflowSpan, wf);
            metrics.incrementWorkflowExecution(wf.success());
            spanClosed = true;
            return wf;
        } catch (ArazzoException checked) {
            // The guard keeps the workflow span and the execution counter from being ended twice.
            // An INTERRUPTED code maps to the "cancelled" error type, and any other code maps to
            // "arazzo.error".
            if (!spanClosed) {
                String errorType = "INTERRUPTED".equals(checked.getCode())
                        ? "cancelled" : "arazzo.error";
                tracer.endSpan(workflowSpan, SpanOutcome.error(errorType, Map.of("arazzo.success", false)));
                metrics.incrementWorkflowExecution(false);
                spanClosed = true;
            }
            throw checked;
        } catch (RuntimeException ex) {
            if (!spanClosed) {
                // A WASM trap anywhere in the cause chain takes precedence over cancellation when
                // the error type is classified.
                String errorType = isWasmTrap(ex)
                        ? "wasm.trap"
                        : (isHostCancellation(ex) || ex instanceof CancellationException)
                                ? "cancelled" : "arazzo.error";
                tracer.endSpan(workflowSpan, SpanOutcome.error(errorType, Map.of("arazzo.success", false)));
                metrics.incrementWorkflowExecution(false);
                spanClosed = true;
            }
            throw ex;
        } finally {
            // This is reached with spanClosed still false only when a Throwable that is neither an
            // ArazzoException nor a RuntimeException escapes, such as an Error. The span and the
            // failure metric are then closed here so that neither is left open.
            if (!spanClosed) {
                tracer.endSpan(workflowSpan, SpanOutcome.error("arazzo.error", Map.of("arazzo.success", false)));
                metrics.incrementWorkflowExecution(false);
            }
        }
    }

    // ── Cancellation-checked core resume ─────────────────────────────────────

    /**
     * Checks cancellation before resuming the WASM core with the executor result.
     *
     * @throws ArazzoException {@code INTERRUPTED} when the thread was interrupted
     */
    private static void throwIfCancelled() throws ArazzoException {
        // isInterrupted leaves the flag set, so the interrupt still reaches the caller after
        // INTERRUPTED is thrown.
        if (Thread.currentThread().isInterrupted()) {
            throw new ArazzoException("INTERRUPTED",
                    "Workflow cancelled before core resume",
                    true);
        }
    }

    /**
     * Resumes the core after an HTTP/sleep/resolve/stream request; throws
     * {@code INTERRUPTED} instead if the thread was interrupted.
     */
    private static ArazzoWasi.RunResult resumeCore(ArazzoWasi loopWasi, int token,
                                                    String resumeJson) throws ArazzoException {
        // Checking the flag first means the core is never resumed once the host thread has been
        // cancelled.
        throwIfCancelled();
        return loopWasi.runResume(token, resumeJson);
    }

    /**
     * Resumes the core after a message request, with the same cancellation check as
     * {@link #resumeCore}, via the message entry point.
     */
    private static ArazzoWasi.RunResult resumeCoreMessage(ArazzoWasi loopWasi, int token,
                                                           String resumeJson) throws ArazzoException {
        throwIfCancelled();
        return loopWasi.runResumeMessage(token, resumeJson);
    }

    // ── Telemetry helpers ────────────────────────────────────────────────────

    /** Whether the exception chain carries a WASM trap (maps to the wasm.trap error type). */
    private static boolean isWasmTrap(Throwable e) {
        return CauseChain.contains(e, TrapException.class, WasmRuntimeException.class);
    }

    /** Whether the exception chain carries a host-side cancellation signal. */
    private static boolean isHostCancellation(Throwable e) {
        return CauseChain.contains(e, InterruptedException.class);
    }

    /** Returns a copy of the request with the span's trace context injected (host-supplied headers kept). */
    private static HttpRequest withInjectedTraceparent(Tracer tracer, ContextHandle context, HttpRequest req) {
        // The host headers are copied before injection, so the caller's request and header map are
        // left untouched.
        Map<String, String> headers = new LinkedHashMap<>();
        if (req.headers() != null) {
            headers.putAll(req.headers());
        }
        tracer.inject(context, headers);
        // The copied request gets an unmodifiable header map, and every other field is carried
        // over unchanged.
        return new HttpRequest(req.method(), req.url(),
                Collections.unmodifiableMap(headers), req.body(), req.timeoutSeconds());
    }

    /** Returns a copy of the stream request with the span's trace context injected. */
    private static StreamRequest withInjectedTraceparent(Tracer tracer, ContextHandle context, StreamRequest req) {
        Map<String, String> headers = new LinkedHashMap<>();
        if (req.headers() != null) {
            headers.putAll(req.headers());
        }
        tracer.inject(context, headers);
        return new StreamRequest(req.url(), req.method(),
                Collections.unmodifiableMap(headers),
                req.body(), req.timeoutSeconds(), req.collectUntil(), req.maxReconnects());
    }

    /** Returns a copy of the message request with the span's trace context injected. */
    private static MessageRequest withInjectedTraceparent(Tracer tracer, ContextHandle context, MessageRequest req) {
        Map<String, String> headers = new LinkedHashMap<>();
        if (req.headers() != null) {
            headers.putAll(req.headers());
        }
        tracer.inject(context, headers);
        return new MessageRequest(req.channel(), req.correlationId(), req.payload(),
                Collections.unmodifiableMap(headers), req.timeoutMs());
    }

    /** Ends the workflow span, recording the WASM-reported duration as an attribute. */
    private static void endWorkflowSpan(Tracer tracer, SpanHandle span, WorkflowResult wf) {
        Map<String, Object> attrs = new LinkedHashMap<>();
        // A null workflow id is recorded as the empty string.
        attrs.put("arazzo.workflow_id", wf.workflowId() != null ? wf.workflowId() : "");
        attrs.put("arazzo.success", wf.success());
        attrs.put("arazzo.core.reported_duration_ms", wf.durationMs());
        tracer.endSpan(span, SpanOutcome.of(wf.success(), attrs));
    }

    private static String errorMessage(Exception e) {
        return e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
    }

    private static void recordIoYield(List<TelemetryReparenter.IoYield> sink, String kind,
                                      Instant start, Instant end) {
        if (sink != null) {
            sink.add(new TelemetryReparenter.IoYield(kind, start, end));
        }
    }

    /**
     * Producer links for a consumed message: when the response headers carry a
     * {@code traceparent} (any casing), the extracted producer context becomes a link
     * on the consuming message span.
     */
    private static List<ContextHandle> producerLinks(Tracer tracer, Map<String, String> headers) {
        if (headers != null && !headers.isEmpty()) {
            // The header name is matched case-insensitively, but the whole header map is passed to
            // extract.
            boolean hasTraceparent = headers.keySet().stream().anyMatch(k -> k.equalsIgnoreCase("traceparent"));
            return hasTraceparent ? List.of(tracer.extract(headers)) : List.of();
        }
        return List.of();
    }

    /**
     * Adds a {@code _telemetry} object with the run id and level to the run-input JSON.
     * Returns the input unchanged if it is not a JSON object or cannot be parsed.
     */
    private static String injectTelemetry(String runInputJson, String runId, TelemetryLevel level) {
        try {
            JsonNode node = MAPPER.readTree(runInputJson);
            // Arrays, scalars and unparseable text are returned unchanged, and the run then
            // proceeds without a _telemetry block.
            if (!(node instanceof ObjectNode obj)) {
                return runInputJson;
            }
            // putObject replaces any _telemetry field that the input already carries.
            ObjectNode tel = obj.putObject("_telemetry");
            tel.put("run_id", runId);
            tel.put("level", level.wire());
            return MAPPER.writeValueAsString(obj);
        } catch (Exception e) {
            return runInputJson;
        }
    }

    private static boolean isTimeoutException(Throwable e) {
        return CauseChain.contains(e,
                InterruptedIOException.class,
                HttpTimeoutException.class,
                TimeoutException.class);
    }

    /** Builds the error-kind message resume JSON (timeout or general, derived from the exception). */
    private static String buildErrorResume(String message, boolean isTimeout) {
        try {
            // Serializing a String produces a quoted, escaped JSON literal, so a"b becomes "a\"b".
            String escaped = MAPPER.writeValueAsString(message);
            return "{\"kind\":\"error\",\"message\":" + escaped + ",\"is_timeout\":" + (isTimeout ? "true" : "false") + "}";
        } catch (Exception e) {
            // The fallback still produces valid JSON with the same kind and is_timeout fields.
            return "{\"kind\":\"error\",\"message\":\"unserializable\",\"is_timeout\":" + isTimeout + "}";
        }
    }

    /** No-op — each method creates and closes its own {@link ArazzoWasi} instance. */
    @Override
    public void close() {
    }
}
