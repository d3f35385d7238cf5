package io.elbetix.arazzo.wasi;

import com.dylibso.chicory.runtime.ExportFunction;
import com.dylibso.chicory.runtime.Instance;
import com.dylibso.chicory.runtime.Memory;
import com.dylibso.chicory.runtime.Store;
import com.dylibso.chicory.wasi.WasiOptions;
import com.dylibso.chicory.wasi.WasiPreview1;
import com.dylibso.chicory.wasm.Parser;
import com.dylibso.chicory.wasm.WasmModule;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Facade over the Arazzo WASI driver.
 *
 * <p>Each stateless method creates a fresh WASM {@link Instance}, calls the underlying WASI export
 * function, reads the {@code [i32 status][i32 ptr][i32 len]} tuple the driver returns, decodes the
 * UTF-8 JSON payload, then frees the result via the {@code arazzo_result_free} export and the
 * argument buffers via {@code arazzo_free}.
 *
 * <p>Stateful runs ({@code runStart} / {@code runResume} / {@code runResumeMessage} /
 * {@code telemetryDrain} / {@code runFree}) keep their instance alive, keyed by the run token.
 * The token map is not synchronized.
 */
class ArazzoWasi implements AutoCloseable {

    /**
     * Size of the {@code [i32 status][i32 ptr][i32 len]} tuple returned by every WASI export.
     */
    static final int RESULT_SIZE = 12;

    // run payload status codes
    public static final int STATUS_OK = 0;
    public static final int STATUS_ERROR = 1;
    public static final int STATUS_NEED_HTTP = 2;
    public static final int STATUS_NEED_SLEEP = 3;
    public static final int STATUS_NEED_RESOLVE = 4;
    public static final int STATUS_NEED_STREAM = 5;
    public static final int STATUS_NEED_MESSAGE = 6;

    /**
     * ABI version this SDK was built against. Must match {@code arazzo_abi_version()} in the WASM.
     */
    static final int EXPECTED_ABI_VERSION = 5;

    private static final ObjectMapper MAPPER = new ObjectMapper();

    /**
     * JVM system property pointing at the Arazzo WASM driver. Symmetric with the {@code ARAZZO_WASM_PATH}
     * environment variable. Property wins over env var when both are set.
     */
    static final String SYS_PROP_KEY = "arazzo.wasm.path";

    /**
     * Environment variable pointing at the Arazzo WASM driver.
     */
    static final String ENV_VAR_KEY = "ARAZZO_WASM_PATH";

    /**
     * Classpath location of the bundled driver. The SDK extracts this resource to a temp file
     * when neither system property nor environment variable points at a driver.
     */
    static final String CLASSPATH_RESOURCE = "/wasm/arazzo_wasi.wasm";

    /**
     * Lazy-loaded default path resolved on first use. Resolving eagerly would fail class
     * initialization on hosts that never load the WASM.
     */
    private static final class DefaultPathHolder {
        /**
         * The holder class is initialized only on first access, so path resolution runs when the
         * no-arg constructor is first used. If resolution throws, the error surfaces wrapped in
         * ExceptionInInitializerError, and later uses of the holder fail without resolving again.
         */
        static final Path PATH = resolveWasmPath();
    }

    private final File wasmFile;
    private final WasmModule wasmModule;

    /**
     * Stores the WASM Instance per token for driver calls that require instance-level state.
     * The instance is kept alive between runStart and runFree; each token maps to one driver
     * state machine living in the WASM instance.
     */
    private final Map<Integer, Instance> driverInstances = new HashMap<>();

    /**
     * Create a connector backed by the driver path resolved at first use.
     *
     * <p>Resolution order: {@code -Darazzo.wasm.path} system property, then {@code ARAZZO_WASM_PATH}
     * environment variable, then a classpath resource at {@value #CLASSPATH_RESOURCE} (extracted
     * to a temp file). See {@link WasmNotFoundException} for the failure mode.
     */
    public ArazzoWasi() {
        // The path is resolved once per JVM, so every no-arg connector shares the same driver
        // file.
        this(DefaultPathHolder.PATH);
    }

    /**
     * Create a connector backed by the local Arazzo WASM file at {@code wasmPath}.
     *
     * <p>The module is parsed once during construction. Subsequent calls reuse the parsed module
     * to avoid re-reading the file.
     *
     * @param wasmPath absolute or relative path to {@code arazzo_wasi.wasm}; must be a regular,
     *                 readable file
     * @throws IllegalArgumentException if {@code wasmPath} is {@code null}, points to a missing
     *                                  file, a directory, or an unreadable path
     */
    public ArazzoWasi(Path wasmPath) {
        if (wasmPath == null) {
            throw new IllegalArgumentException("WASM path must not be null");
        }
        // A missing path also fails this check, so a nonexistent file gets this message rather
        // than the readability one.
        if (!Files.isRegularFile(wasmPath)) {
            throw new IllegalArgumentException("WASM path is not a regular file: " + wasmPath.toAbsolutePath());
        }
        if (!Files.isReadable(wasmPath)) {
            throw new IllegalArgumentException("WASM file is not readable: " + wasmPath.toAbsolutePath());
        }
        this.wasmFile = wasmPath.toFile();
        // The file is read and parsed here, so a malformed module fails construction instead of
        // the first call.
        this.wasmModule = Parser.parse(this.wasmFile);
    }

    /**
     * Package-private hook to inject a pre-built {@link WasmModule}, bypassing the file-backed
     * constructor. The injected {@code wasmFile} is not checked for existence or readability.
     *
     * @param module        non-null module to inject
     * @param wasmFileHint  any non-null file; not necessarily readable
     */
    ArazzoWasi(WasmModule module, File wasmFileHint) {
        if (module == null) {
            throw new IllegalArgumentException("WASM module must not be null");
        }
        if (wasmFileHint == null) {
            throw new IllegalArgumentException("WASM file must not be null");
        }
        this.wasmModule = module;
        this.wasmFile = wasmFileHint;
    }

    /**
     * Delegates to the {@link #ArazzoWasi(Path)} overload after wrapping in {@code Path.of(wasmPath)}.
     */
    public ArazzoWasi(String wasmPath) {
        this(Path.of(wasmPath));
    }

    /**
     * No-op in this implementation. Provided so callers can use try-with-resources uniformly.
     * Per-run instances are released via {@link #runFree(int)}.
     */
    @Override
    public void close() {
        // No-op: per-call Instances are short-lived; runFree releases stateful driver instances.
    }

    /**
     * Parse an Arazzo YAML-or-JSON document into its normalized JSON representation.
     *
     * @param input the YAML-or-JSON document
     * @return a {@link ParseResult} built from the payload and the raw JSON
     * @throws ArazzoException if the WASI driver returned an error status
     */
    public ParseResult parse(String input) throws ArazzoException {
        RawResult raw = callStateless("arazzo_parse", input);
        return ParseResult.fromJson(raw.payload(), raw.rawJson());
    }

    /**
     * Validate an Arazzo document in JSON form.
     *
     * @param documentJson the document as JSON (use {@link #parse} first if your input is YAML)
     * @return a {@link ValidationResult} built from the payload
     * @throws ArazzoException if the WASI driver returned an error status
     */
    public ValidationResult validate(String documentJson) throws ArazzoException {
        RawResult raw = callStateless("arazzo_validate", documentJson);
        return ValidationResult.fromJson(raw.payload());
    }

    /**
     * Bundle an Arazzo document and its referenced source files into a single document.
     *
     * @param bundleInputJson the bundler input JSON (document plus source map)
     * @return a {@link BundleResult} carrying the bundled document and any diagnostics
     * @throws ArazzoException if the WASI driver returned an error status
     */
    public BundleResult bundle(String bundleInputJson) throws ArazzoException {
        RawResult raw = callStateless("arazzo_bundle", bundleInputJson);
        return BundleResult.fromJson(raw.payload(), raw.rawJson());
    }

    /**
     * Convenience overload of {@link #bundle(String)} that takes a typed {@link BundleInput}.
     * Equivalent to {@code bundle(input.toJson())}.
     *
     * @param input typed bundle input (use {@link BundleInput#builder()} to construct)
     * @return a {@link BundleResult} carrying the bundled document and any diagnostics
     * @throws ArazzoException if the WASI driver returned an error status
     */
    public BundleResult bundle(BundleInput input) throws ArazzoException {
        return bundle(input.toJson());
    }

    /**
     * Load an already-bundled Arazzo document through the driver.
     *
     * @param bundledDocumentJson a bundled Arazzo document as a JSON string
     * @return a {@link BundleResult} carrying the resulting document and any diagnostics
     * @throws ArazzoException if the WASI driver returned an error status
     */
    public BundleResult loadBundled(String bundledDocumentJson) throws ArazzoException {
        RawResult raw = callStateless("arazzo_load_bundled", bundledDocumentJson);
        return BundleResult.fromJson(raw.payload(), raw.rawJson());
    }

    /**
     * Generate an Arazzo document from a card.
     *
     * @param cardJson the card as a JSON string (embedded verbatim)
     * @param cardUrl  the URL the card was fetched from
     * @param options  optional generation options or {@code null}
     * @return the raw driver result
     * @throws ArazzoException if the input could not be serialized or the WASI driver returned an
     *                         error status
     */
    public RawResult generateFromCard(String cardJson, String cardUrl, JsonNode options) throws ArazzoException {
        try {
            ObjectNode inputNode = MAPPER.createObjectNode();
            // The card text is not parsed here, so malformed card JSON reaches the driver
            // unchanged and is reported through its status.
            inputNode.putRawValue("card", new com.fasterxml.jackson.databind.util.RawValue(cardJson));
            inputNode.put("card_url", cardUrl);
            if (options != null) {
                inputNode.set("options", options);
            }
            return callStateless("arazzo_generate_from_card", MAPPER.writeValueAsString(inputNode));
        } catch (com.fasterxml.jackson.core.JsonProcessingException e) {
            // Serialization failures are reported as not retryable, since the same input would
            // fail again.
            throw new ArazzoException("SERIALIZE_ERROR", "Failed to build generate input: " + e.getMessage(), false);
        }
    }

    /**
     * Run the driver's pre-shake step over a list of source payloads.
     *
     * @param sourcesJson the sources as a JSON string
     * @return the raw driver result
     * @throws ArazzoException if the WASI driver returned an error status
     */
    public RawResult preShake(String sourcesJson) throws ArazzoException {
        return callStateless("arazzo_preshake", sourcesJson);
    }

    /**
     * Result of a driver run operation ({@code run_start}, {@code run_resume},
     * {@code run_resume_message}).
     *
     * @param status      one of {@link #STATUS_OK}, {@link #STATUS_ERROR}, {@link #STATUS_NEED_HTTP},
     *                    {@link #STATUS_NEED_SLEEP}, {@link #STATUS_NEED_RESOLVE}, {@link #STATUS_NEED_STREAM},
     *                    {@link #STATUS_NEED_MESSAGE}
     * @param token       driver token from the payload, or {@code 0} when the payload has none;
     *                    pass to {@link #runResume(int, String)} or {@link #runFree(int)}
     * @param payload     JSON payload from the driver; shape varies by {@code status}
     */
    record RunResult(int status, int token, JsonNode payload) {
    }

    /**
     * Start a new stateful driver run.
     *
     * <p>The returned {@link RunResult} contains a status code and a token. When the token is
     * non-zero, the instance holding the driver state remains live until {@link #runFree(int)}
     * is called.
     *
     * @param runInputJson the run input as JSON
     * @return a {@link RunResult} with status / token / payload
     * @throws ArazzoException declared for driver errors
     */
    RunResult runStart(String runInputJson) throws ArazzoException {
        return callRunStart(runInputJson);
    }

    /**
     * Typed convenience overload of {@link #runStart(String)}. Equivalent to
     * {@code runStart(input.toJson())}.
     *
     * @param input typed run input
     * @return a {@link RunResult} with status / token / payload
     * @throws ArazzoException declared for driver errors
     */
    RunResult runStart(RunInput input) throws ArazzoException {
        return callRunStart(input.toJson());
    }

    /**
     * Resume a driver run after the host processed a NEED_HTTP step result.
     *
     * @param token        the token returned from {@link #runStart(String)}
     * @param responseJson JSON: the host's resolved HTTP response
     * @return a {@link RunResult}; {@code status} indicates what the driver needs next
     * @throws ArazzoException if the token is unknown or the export is missing
     */
    RunResult runResume(int token, String responseJson) throws ArazzoException {
        return callRunResume(token, responseJson);
    }

    /**
     * Resume a driver run after the host processed a NEED_MESSAGE step. The host's response
     * JSON is forwarded to the WASM driver via the {@code arazzo_run_resume_message} export.
     *
     * @param token        the token returned from {@link #runStart(String)} / a previous resume
     * @param responseJson the host's message outcome as JSON
     * @return a {@link RunResult}; {@code status} indicates what the driver needs next
     * @throws ArazzoException if the token is unknown or the export is missing
     */
    RunResult runResumeMessage(int token, String responseJson) throws ArazzoException {
        return callRunResumeMessage(token, responseJson);
    }

    /**
     * Drain telemetry events from a stateful driver.
     *
     * @param token a live driver token
     * @param flags drain flags passed through to the driver
     * @return the telemetry payload tree, or {@code null} if the driver does not support this
     *         export, the token is unknown, or any error occurs
     */
    JsonNode telemetryDrain(int token, int flags) {
        try {
            Instance instance = driverInstances.get(token);
            if (instance == null) {
                return null;
            }
            // A driver without this export gives null instead of an exception, so telemetry stays
            // optional.
            ExportFunction func = instance.export("arazzo_telemetry_drain");
            if (func == null) {
                return null;
            }
            ExportFunction arazzoResultFree = instance.export("arazzo_result_free");
            int resultPtr = 0;
            try {
                // The argument order (token, flags) is part of the driver contract.
                long[] result = func.apply(new long[] {token, flags});
                resultPtr = (int) result[0];
                if (resultPtr == 0) {
                    return null;
                }
                Memory memory = instance.memory();
                byte[] resultBytes = memory.readBytes(resultPtr, RESULT_SIZE);
                ByteBuffer buf = ByteBuffer.wrap(resultBytes).order(ByteOrder.LITTLE_ENDIAN);
                // The status word is read only to advance the buffer, so the caller gets the
                // payload tree whatever the status.
                buf.getInt(); // status (ignored)
                int payloadPtr = buf.getInt();
                int payloadLen = buf.getInt();
                byte[] payloadBytes = memory.readBytes(payloadPtr, payloadLen);
                return MAPPER.readTree(new String(payloadBytes, StandardCharsets.UTF_8));
            } finally {
                // The result is freed even when reading or parsing the payload throws.
                if (resultPtr != 0 && arazzoResultFree != null) {
                    arazzoResultFree.apply(new long[] {resultPtr});
                }
            }
        } catch (Exception e) {
            // Every failure, including malformed JSON, maps to null, so null does not tell an
            // empty drain from an error.
            return null; // best-effort; telemetry drain should not propagate errors
        }
    }

    /**
     * Release a driver token, cleaning up all WASM-side state for that run.
     *
     * @param token the token to free; no-op for unknown tokens
     */
    void runFree(int token) {
        try {
            // The entry is removed before the export is called, so even if the call fails the
            // token is gone here and a second runFree is a no-op.
            Instance instance = driverInstances.remove(token);
            if (instance == null) {
                return;
            }
            ExportFunction fn = instance.export("arazzo_run_free");
            fn.apply(new long[] {token});
        } catch (Exception e) {
            // Best-effort cleanup - don't propagate if already freed.
        }
    }

    /**
     * Create a fresh {@link Instance} via {@link Store} with the standard WASI preview1 host
     * functions registered.
     */
    private Instance createInstance() {
        // Only defaults are set here; this code configures no directories, arguments or
        // environment for the module.
        WasiOptions wasiOpts = WasiOptions.builder().build();
        WasiPreview1 wasi = WasiPreview1.builder().withOptions(wasiOpts).build();
        Store store = new Store().addFunction(wasi.toHostFunctions());
        // Each call builds its own Store, so instances share no memory. Run state survives between
        // calls only through driverInstances.
        return store.instantiate("arazzo", wasmModule);
    }

    /**
     * Raw payload returned from a stateless WASI export.
     *
     * @param payload the parsed JSON payload
     * @param rawJson the original UTF-8 JSON string the driver returned, preserved verbatim
     */
    public record RawResult(JsonNode payload, String rawJson) {
    }

    /**
     * Invoke a stateless WASI export that takes one or more UTF-8 JSON buffers as its argument
     * list and returns a {@code [i32 status][i32 ptr][i32 len]} tuple. Throws an
     * {@link ArazzoException} built from the payload's {@code code}, {@code message} and
     * {@code retryable} fields when the status is {@link #STATUS_ERROR}.
     *
     * @param funcName  the WASI export name (e.g. {@code arazzo_parse})
     * @param jsonArgs  zero or more UTF-8 JSON strings, one per export argument; each is allocated
     *                  in WASM and passed as {@code (ptr, len)}
     * @return the parsed JSON payload
     */
    private RawResult callStateless(String funcName, String... jsonArgs) throws ArazzoException {
        Instance instance = createInstance();
        Memory memory = instance.memory();
        // The ABI is checked before any allocation, so a mismatched driver never receives argument
        // buffers.
        verifyAbi(instance);

        ExportFunction arazzoAlloc = instance.export("arazzo_alloc");
        ExportFunction arazzoFree = instance.export("arazzo_free");
        ExportFunction arazzoResultFree = instance.export("arazzo_result_free");
        ExportFunction func = instance.export(funcName);

        // Allocate WASM memory and write each JSON string. Track (ptr, len) pairs so we can
        // flatten them into the call's argument array.
        List<int[]> allocs = new ArrayList<>();
        List<Long> flatArgs = new ArrayList<>();
        int resultPtr = 0;
        try {
            // A null argument fails at getBytes, and buffers already allocated are still released
            // in the finally block.
            for (String arg : jsonArgs) {
                byte[] bytes = arg.getBytes(StandardCharsets.UTF_8);
                int ptr = (int)arazzoAlloc.apply(bytes.length)[0];
                // A zero-length argument may get pointer 0; that is accepted and passed on as (0,
                // 0).
                if (ptr == 0 && bytes.length > 0) {
                    throw new RuntimeException("arazzo_alloc returned null for " + bytes.length + " bytes");
                }
                memory.write(ptr, bytes);
                allocs.add(new int[] {ptr, bytes.length});
                flatArgs.add((long)ptr);
                flatArgs.add((long)bytes.length);
            }

            // Each string becomes a (ptr, len) pair, in order. For example, two arguments at 1024
            // (10 bytes) and 2048 (3 bytes) give [1024, 10, 2048, 3].
            long[] args = flatArgs.stream().mapToLong(Long::longValue).toArray();
            long[] result = func.apply(args);
            resultPtr = (int)result[0];
            if (resultPtr == 0) {
                throw new RuntimeException(funcName + " returned null result pointer");
            }
            // readRawResult throws on an error status, and the finally block still frees the
            // result and the buffers.
            return readRawResult(memory, resultPtr);
        } finally {
            // The result is freed only when the export returned one. Argument buffers are freed
            // even when the export itself threw.
            if (resultPtr != 0) {
                arazzoResultFree.apply(resultPtr);
            }
            for (int[] a : allocs) {
                arazzoFree.apply(a[0], a[1]);
            }
        }
    }

    /**
     * Invoke {@code arazzo_run_start} and keep the instance alive for subsequent calls.
     *
     * <p>The instance is stored in {@link #driverInstances} keyed by the returned token when
     * that token is non-zero. It becomes GC-eligible once {@link #runFree(int)} removes it.
     */
    private RunResult callRunStart(String runInputJson) throws ArazzoException {
        Instance instance = createInstance();
        Memory memory = instance.memory();
        verifyAbi(instance);

        ExportFunction arazzoAlloc = instance.export("arazzo_alloc");
        ExportFunction arazzoFree = instance.export("arazzo_free");
        ExportFunction arazzoResultFree = instance.export("arazzo_result_free");
        ExportFunction func = instance.export("arazzo_run_start");

        byte[] bytes = runInputJson.getBytes(StandardCharsets.UTF_8);
        // The allocation happens before the try block, so a throw here leaves nothing to free.
        int ptr = (int)arazzoAlloc.apply(bytes.length)[0];
        if (ptr == 0 && bytes.length > 0) {
            throw new RuntimeException("arazzo_alloc returned null for " + bytes.length + " bytes");
        }
        int resultPtr = 0;
        try {
            memory.write(ptr, bytes);
            long[] result = func.apply(ptr, bytes.length);
            resultPtr = (int)result[0];
            if (resultPtr == 0) {
                throw new RuntimeException("arazzo_run_start returned null result pointer");
            }
            RunResult runResult = readRunResult(memory, resultPtr);
            // Keep instance alive for subsequent resume/free calls.
            if (runResult.token() != 0) {
                driverInstances.put(runResult.token(), instance);
            }
            return runResult;
        } finally {
            if (resultPtr != 0) {
                arazzoResultFree.apply(resultPtr);
            }
            arazzoFree.apply(ptr, bytes.length);
        }
    }

    /**
     * Invoke {@code arazzo_run_resume_message} using the {@link Instance} stored under {@code token}.
     */
    private RunResult callRunResumeMessage(int token, String responseJson) throws ArazzoException {
        return callRunResumeExport("arazzo_run_resume_message", token, responseJson);
    }

    /**
     * Invoke {@code arazzo_run_resume} using the {@link Instance} stored under {@code token}.
     *
     * <p>Throws an {@link ArazzoException} with {@code ABI_INVALID_TOKEN} when no instance is
     * registered for {@code token}. The stored instance is left in the map; it is removed by
     * {@link #runFree(int)}.
     */
    private RunResult callRunResume(int token, String responseJson) throws ArazzoException {
        return callRunResumeExport("arazzo_run_resume", token, responseJson);
    }

    /**
     * Shared invocation of a stateful per-token resume export.
     *
     * @param exportName the WASM export function name
     *                   ({@code arazzo_run_resume} or {@code arazzo_run_resume_message})
     */
    private RunResult callRunResumeExport(String exportName, int token, String responseJson)
            throws ArazzoException {
        // The token is looked up first, so an unknown token fails before any memory is touched.
        Instance instance = driverInstances.get(token);
        if (instance == null) {
            throw new ArazzoException(
                    "ABI_INVALID_TOKEN", "No stored instance for token " + token, false);
        }
        Memory memory = instance.memory();

        ExportFunction arazzoAlloc = instance.export("arazzo_alloc");
        ExportFunction arazzoFree = instance.export("arazzo_free");
        ExportFunction arazzoResultFree = instance.export("arazzo_result_free");
        ExportFunction func = instance.export(exportName);
        // When the export is missing, the run stays stored and must still be released with
        // runFree.
        if (func == null) {
            throw new ArazzoException(
                    "ABI_MISSING_EXPORT",
                    "WASM module does not export '" + exportName + "' (ABI v3 required)",
                    false);
        }

        byte[] bytes = responseJson.getBytes(StandardCharsets.UTF_8);
        int ptr = (int)arazzoAlloc.apply(bytes.length)[0];
        if (ptr == 0 && bytes.length > 0) {
            throw new RuntimeException("arazzo_alloc returned null for " + bytes.length + " bytes");
        }
        int resultPtr = 0;
        try {
            memory.write(ptr, bytes);
            // The argument order (token, ptr, len) is part of the driver contract.
            long[] result = func.apply(token, ptr, bytes.length);
            resultPtr = (int)result[0];
            if (resultPtr == 0) {
                throw new RuntimeException(exportName + " returned null result pointer");
            }
            // No status, including STATUS_ERROR or STATUS_OK, removes the run from the map. The
            // caller decides when to call runFree.
            return readRunResult(memory, resultPtr);
        } finally {
            if (resultPtr != 0) {
                arazzoResultFree.apply(resultPtr);
            }
            arazzoFree.apply(ptr, bytes.length);
        }
    }

    /**
     * Read the [status][ptr][len] tuple from WASM memory and parse the JSON payload into a
     * {@link RawResult}. Throws an {@link ArazzoException} when status is {@link #STATUS_ERROR};
     * the caller is responsible for freeing the result.
     */
    private RawResult readRawResult(Memory memory, int resultPtr) throws ArazzoException {
        // The tuple is three little-endian i32 values, 12 bytes, matching WebAssembly's
        // little-endian memory. Bytes 0-3 hold the status, 4-7 the payload pointer and 8-11 the
        // length.
        byte[] resultBytes = memory.readBytes(resultPtr, RESULT_SIZE);
        ByteBuffer buf = ByteBuffer.wrap(resultBytes).order(ByteOrder.LITTLE_ENDIAN);
        int status = buf.getInt();
        int payloadPtr = buf.getInt();
        int payloadLen = buf.getInt();

        // The payload is read before the status is checked, because an error's code, message and
        // retryable flag live in the payload.
        byte[] payloadBytes = memory.readBytes(payloadPtr, payloadLen);
        String payloadStr = new String(payloadBytes, StandardCharsets.UTF_8);

        try {
            JsonNode payload = MAPPER.readTree(payloadStr);

            // Only status 1 throws here. Any other value, including 2-6, returns the payload
            // normally.
            if (status == STATUS_ERROR) {
                // Missing fields fall back to "unknown", "unknown error" and false, so a sparse
                // error payload still produces an exception.
                throw new ArazzoException(
                    payload.path("code").asText("unknown"),
                    payload.path("message").asText("unknown error"),
                    payload.path("retryable").asBoolean(false)
                );
            }

            return new RawResult(payload, payloadStr);
        } catch (ArazzoException e) {
            // This is rethrown as-is so the generic catch below does not wrap it in a
            // RuntimeException.
            throw e;
        } catch (Exception e) {
            // The message embeds the full payload text, whatever its size.
            throw new RuntimeException("Failed to parse payload JSON: " + payloadStr, e);
        }
    }

    /**
     * Read the [status][ptr][len] tuple from WASM memory and parse the JSON payload into a
     * {@link RunResult}. Unlike {@link #readRawResult}, this does NOT throw on non-zero status
     * (status codes 1-6 are valid driver return values for stateful methods). Parses the
     * {@code token} field from the payload when present.
     */
    private RunResult readRunResult(Memory memory, int resultPtr) {
        byte[] resultBytes = memory.readBytes(resultPtr, RESULT_SIZE);
        ByteBuffer buf = ByteBuffer.wrap(resultBytes).order(ByteOrder.LITTLE_ENDIAN);
        int status = buf.getInt();
        int payloadPtr = buf.getInt();
        int payloadLen = buf.getInt();

        byte[] payloadBytes = memory.readBytes(payloadPtr, payloadLen);
        String payloadStr = new String(payloadBytes, StandardCharsets.UTF_8);

        try {
            JsonNode payload = MAPPER.readTree(payloadStr);
            int token = 0;
            // Without a "token" field the token stays 0. Jackson's asInt gives 0 for a value it
            // cannot convert, so that case is also treated as no stored run.
            if (payload.has("token")) {
                token = payload.get("token").asInt();
            }
            return new RunResult(status, token, payload);
        } catch (Exception e) {
            throw new RuntimeException("Failed to parse run result JSON: " + payloadStr, e);
        }
    }

    /**
     * Verify the WASM module's ABI version matches this SDK's expected version.
     * Throws if the WASM exports {@code arazzo_abi_version} and returns a different number.
     * If the export is missing entirely, throws so we never silently call into a mismatched driver.
     */
    private void verifyAbi(Instance instance) {
        ExportFunction abiFn = instance.export("arazzo_abi_version");
        if (abiFn == null) {
            throw new RuntimeException("Incompatible WASM module: missing 'arazzo_abi_version' export");
        }
        // This check runs on every new instance, both stateless and run-start.
        long[] result = abiFn.apply();
        int version = (int)result[0];
        // Only an exact match is accepted; both older and newer drivers are rejected.
        if (version != EXPECTED_ABI_VERSION) {
            throw new RuntimeException(
                "Arazzo SDK expects ABI v" + EXPECTED_ABI_VERSION + " but wasm exports v"
                + version + ". Upgrade your SDK."
            );
        }
    }

    /**
     * Resolve the WASM driver path. Order:
     * <ol>
     *   <li>{@code -Darazzo.wasm.path} system property.</li>
     *   <li>{@code ARAZZO_WASM_PATH} environment variable.</li>
     *   <li>Classpath resource at {@value #CLASSPATH_RESOURCE} (extracted to a temp file).</li>
     * </ol>
     *
     * @throws WasmNotFoundException if no source provides a driver
     */
    static Path resolveWasmPath() {
        String sysProp = System.getProperty(SYS_PROP_KEY);
        // A blank value counts as unset.
        if (sysProp != null && !sysProp.isBlank()) {
            Path path = Path.of(sysProp);
            // Only a regular-file check is made here. If the file exists but is unreadable, the
            // ArazzoWasi(Path) constructor rejects it later.
            if (Files.isRegularFile(path)) {
                return path;
            }
            // Fall through - system property pointed at a missing file; try env var and classpath.
        }

        String envVar = System.getenv(ENV_VAR_KEY);
        if (envVar != null && !envVar.isBlank()) {
            Path path = Path.of(envVar);
            if (Files.isRegularFile(path)) {
                return path;
            }
        }

        Path extracted = extractFromClasspath();
        if (extracted != null) {
            return extracted;
        }

        // Both raw values are passed as found, each possibly null or pointing at a non-file.
        throw new WasmNotFoundException(sysProp, envVar);
    }

    /**
     * Extract the driver from the classpath to a temp file. Returns {@code null} when the
     * resource is not on the classpath; the caller then throws {@link WasmNotFoundException}.
     */
    private static Path extractFromClasspath() {
        // try-with-resources accepts a null stream and simply does not close it, so the null check
        // can sit inside.
        try (InputStream is = ArazzoWasi.class.getResourceAsStream(CLASSPATH_RESOURCE)) {
            if (is == null) {
                return null;
            }
            // Each call creates a new temp file. For the no-arg path, DefaultPathHolder limits
            // this to one extraction per JVM.
            Path temp = Files.createTempFile("arazzo_wasi_", ".wasm");
            // deleteOnExit removes the file only on normal JVM shutdown.
            temp.toFile().deleteOnExit();
            // REPLACE_EXISTING is required because createTempFile has already created the empty
            // file; without it, Files.copy throws FileAlreadyExistsException.
            Files.copy(is, temp, StandardCopyOption.REPLACE_EXISTING);
            return temp;
        } catch (IOException e) {
            throw new UncheckedIOException("Found WASM on classpath but failed to extract: " + CLASSPATH_RESOURCE, e);
        }
    }
}
