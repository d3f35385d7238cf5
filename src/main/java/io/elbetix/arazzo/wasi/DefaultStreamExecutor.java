package io.elbetix.arazzo.wasi;

import java.io.IOException;
import java.math.BigInteger;
import java.net.URI;
import java.net.http.HttpClient;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.LongSupplier;
import java.util.stream.Stream;

/**
 * Runs one SSE receive across reconnect attempts under a single overall deadline. The first
 * response's status and headers are kept, events accumulate over all attempts, and a clean end, an
 * exhausted reconnect budget, or an elapsed deadline ends the loop.
 */
public class DefaultStreamExecutor implements StreamExecutor {

    /** Fallback reconnect backoff in ms, used until the stream sends a {@code retry:} field. */
    private static final long DEFAULT_BACKOFF_MS = 1000;

    /** Overall receive timeout when the caller sets none. */
    private static final int DEFAULT_TIMEOUT_SECONDS = 30;

    /** Indirection over {@link Thread#sleep} so backoff is testable. */
    @FunctionalInterface
    interface Sleeper {
        void sleep(long millis) throws InterruptedException;
    }

    private final HttpClient client;
    private final Sleeper sleeper;
    private final LongSupplier nanoClock;
    private final AttemptConnector connector;

    /**
     * Default-configured overload — equivalent to
     * {@code new DefaultStreamExecutor(HttpClient.newBuilder().connectTimeout(ofSeconds(30)).build())}.
     */
    public DefaultStreamExecutor() {
        this(HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(DEFAULT_TIMEOUT_SECONDS))
                .build());
    }

    /**
     * Public 1-arg ctor — production config. Wires {@code sleep} to
     * {@link Thread#sleep(long)} and {@code nanoClock} to {@link System#nanoTime()};
     * the caller owns the {@link HttpClient} (TLS, proxy, connect timeout).
     *
     * <p><b>Streaming body read contract:</b> {@code execute} reads the body
     * via {@code BodyHandlers.ofLines()} on {@link HttpClient#sendAsync},
     * bounded by the overall receive deadline via
     * {@link java.util.concurrent.CompletableFuture#orTimeout}. Timing out returns
     * the events parsed so far with a {@code "timeout"} {@code terminationError}.
     * {@code id}/{@code event}/{@code retry} handling and {@code Last-Event-ID}
     * reconnects are performed here.
     */
    public DefaultStreamExecutor(HttpClient client) {
        this(client, Thread::sleep, System::nanoTime, null);
    }

    /**
     * Fully-injectable package-private constructor: custom {@link Sleeper},
     * {@code nanoClock} and {@link AttemptConnector}. A {@code null} connector
     * falls back to {@link #readAttempt}.
     */
    DefaultStreamExecutor(HttpClient client, Sleeper sleeper, LongSupplier nanoClock,
            AttemptConnector connector) {
        this.client = client;
        this.sleeper = sleeper;
        this.nanoClock = nanoClock;
        // Tests inject a connector to script attempt outcomes; production reads each attempt
        // through readAttempt on this client.
        this.connector = (connector != null) ? connector : this::readAttempt;
    }

    /**
     * Streaming parse state, threaded across reconnect attempts:
     * <ul>
     *   <li>{@code lastEventId} — most recent {@code id:} seen (NUL-guarded), replayed
     *       as the {@code Last-Event-ID} request header on reconnects.</li>
     *   <li>{@code retryMs} — most recent valid {@code retry:} seen, used as the
     *       reconnect backoff ({@link #DEFAULT_BACKOFF_MS} until one is seen).</li>
     *   <li>{@code events} — accumulated events, in arrival order.</li>
     * </ul>
     */
    static final class SseParseState {
        final List<StreamResponse.SseEvent> events = new ArrayList<>();
        String lastEventId = null;
        Long retryMs = null;
    }

    /**
     * Parse one attempt's buffered SSE lines into {@code state}.
     *
     * <p>Frame accumulation:
     * <ul>
     *   <li>Lines starting with {@code ':'} are ignored entirely (comments/keepalives).</li>
     *   <li>Field name is the substring before the first {@code ':'}; field value is
     *       the substring after, with a single leading {@code ' '} stripped if present.</li>
     *   <li>Bare field name with no colon is treated as field name with empty value.</li>
     *   <li>{@code data:} lines accumulate; multiple {@code data:} lines joined by
     *       {@code '\n'} for that frame.</li>
     *   <li>{@code event:} sets {@code currentEvent}.</li>
     *   <li>{@code id:} sets {@code currentId} (per-frame) and {@code lastEventId};
     *       ignored if the value contains {@code \0}.</li>
     *   <li>{@code retry:} sets {@code retryMs} ONLY if the value is all ASCII digits
     *       AND fits in a u64; otherwise silently ignored.</li>
     *   <li>A blank line (frame terminator) emits the accumulated frame if it saw at
     *       least one {@code data:} line; frames without data are dropped.</li>
     * </ul>
     */
    static void parseSse(List<String> lines, SseParseState state) {
        // Per-frame state lives only for this call, so a frame cut off at the end of one attempt
        // never merges with lines from the next attempt.
        List<String> dataBuf = new ArrayList<>();
        boolean hasData = false;
        String currentEvent = null;
        String currentId = null;

        for (String line : lines) {
            // Blank line: end-of-frame — emit the event if it accumulated data.
            if (line.isEmpty()) {
                if (hasData) {
                    state.events.add(new StreamResponse.SseEvent(String.join("\n", dataBuf), currentEvent, currentId));
                }
                // Reset every per-frame field so an event name or id cannot leak into the next
                // frame.
                dataBuf = new ArrayList<>();
                hasData = false;
                currentEvent = null;
                currentId = null;
                continue;
            }
            // Skip comment lines (colon at position 0).
            if (line.charAt(0) == ':') {
                continue;
            }
            // Parse "field:value" or bare "field".
            int colonIdx = line.indexOf(':');
            String field;
            String value;
            if (colonIdx < 0) {
                field = line;
                value = "";
            } else {
                field = line.substring(0, colonIdx);
                value = line.substring(colonIdx + 1);
                // Strip a single leading space from the value.
                if (value.startsWith(" ")) {
                    value = value.substring(1);
                }
            }
            switch (field) {
                case "data" -> {
                    dataBuf.add(value);
                    hasData = true;
                }
                case "event" -> currentEvent = value;
                case "id" -> {
                    // indexOf(0) looks for the NUL character; an id containing it leaves both
                    // currentId and lastEventId unchanged.
                    if (value.indexOf(0) < 0) {
                        currentId = value;
                        state.lastEventId = value;
                    }
                }
                case "retry" -> {
                    // Accept ONLY ASCII digits that fit in u64.
                    if (value.matches("\\d+") && retryFitsU64(value)) {
                        state.retryMs = Long.parseUnsignedLong(value);
                    }
                }
                default -> { /* unknown field: ignore */ }
            }
        }
        // Emit a trailing frame not terminated by a blank line.
        if (hasData) {
            state.events.add(new StreamResponse.SseEvent(String.join("\n", dataBuf), currentEvent, currentId));
        }
    }

    /** u64 ceiling for the {@code retry:} fit check; Java has no unsigned long
     *  literal, so the constant is built from a string. */
    private static final BigInteger U64_MAX =
            new BigInteger("18446744073709551615");

    /** True iff a pure-ASCII-digit string fits in u64 (avoids an overflowing
     *  unsigned parse on digit strings of 20 or more digits). Callers guarantee
     *  {@code digits.matches("\\d+")}. */
    private static boolean retryFitsU64(String digits) {
        // Any 19-digit string is at most 9999999999999999999, below 2^64 - 1 (about 1.8e19, 20
        // digits), so only 20 or more digits need the exact check. Leading zeros are handled by
        // BigInteger.
        if (digits.length() < 20) {
            return true;
        }
        return new BigInteger(digits).compareTo(U64_MAX) <= 0;
    }

    @Override
    public StreamResponse execute(StreamRequest request) throws IOException {
        SseParseState state = new SseParseState();
        // Stays 0 when no attempt ever received a response.
        int statusCode = 0;
        // Captured from the first attempt that yields a status; later attempts
        // cannot overwrite.
        Map<String, List<String>> responseHeaders = new LinkedHashMap<>();
        boolean responseCaptured = false;
        // A malformed URL throws here, before any connection attempt.
        URI uri = URI.create(request.url());
        // Overall receive deadline: spans the whole receive, including reconnect
        // backoff and every attempt.
        int timeoutSecs = (request.timeoutSeconds() != null && request.timeoutSeconds() > 0)
                ? request.timeoutSeconds() : DEFAULT_TIMEOUT_SECONDS;
        // Deadline checks subtract nanoTime values rather than comparing them, so they stay
        // correct across clock wraparound.
        long deadlineNanos = nanoClock.getAsLong()
                + Duration.ofSeconds(timeoutSecs).toNanos();

        // Callers that leave maxReconnects null read exactly one attempt.
        int maxReconnects = (request.maxReconnects() != null) ? request.maxReconnects() : 0;
        int attempt = 0;
        String terminationError;
        while (true) {
            long remainingNanos = deadlineNanos - nanoClock.getAsLong();
            if (remainingNanos <= 0) {
                // Deadline already elapsed: return what we have with a clean
                // "timeout" sentinel rather than feeding orTimeout a
                // non-positive window.
                terminationError = "timeout";
                break;
            }

            java.net.http.HttpRequest httpReq = buildAttemptRequest(
                    request, uri, state, attempt, remainingNanos);
            // The third argument asks the connector to police the response only on reconnects.
            AttemptOutcome res = connector.connect(httpReq, remainingNanos, attempt > 0);

            terminationError = res.terminationError();
            // A reconnect (attempt > 0) answering with a non-2xx status — or a 2xx
            // with a non-SSE content type — is a terminal rejection: record that
            // error and never parse its lines.
            if (attempt > 0 && res.statusCode() != null
                    && reconnectResponseRejected(res.statusCode(), res.headers())) {
                terminationError = rejectionMessage(res.statusCode(), res.headers());
                break;
            } else {
                // First response: capture summary + headers; subsequent attempts
                // do not overwrite.
                if (!responseCaptured && res.statusCode() != null) {
                    statusCode = res.statusCode();
                    if (res.headers() != null) {
                        res.headers().forEach((k, v) -> responseHeaders.put(k, new ArrayList<>(v)));
                    }
                    responseCaptured = true;
                }

                parseSse(res.lines(), state);

                // A clean end stops the loop even when reconnects remain.
                if (res.cleanEof()) {
                    // Clean stream end → return what we have.
                    break;
                }
            }

            if (attempt >= maxReconnects) {
                // Budget exhausted → surface the last termination error verbatim.
                break;
            }

            // Only reconnect if the backoff fits in the remaining budget.
            long backoffMs = (state.retryMs != null) ? state.retryMs : DEFAULT_BACKOFF_MS;
            // Integer division truncates, so under 1 ms left counts as 0 and ends with "timeout".
            long remainingMs = (deadlineNanos - nanoClock.getAsLong()) / 1_000_000;
            // A backoff equal to the remaining time also ends the receive, because it would leave
            // nothing for the attempt.
            if (remainingMs <= 0 || Long.compareUnsigned(backoffMs, remainingMs) >= 0) {
                // Unsigned compare: a retry value above Long.MAX_VALUE reads as
                // negative signed and must not slip past the budget.
                terminationError = "timeout";
                break;
            }
            // No sleep when the stream asked for a zero retry interval.
            if (backoffMs > 0) {
                try {
                    sleeper.sleep(backoffMs);
                } catch (InterruptedException ie) {
                    // Restore the interrupt flag before converting it to an IOException, so
                    // callers can still see the cancellation.
                    Thread.currentThread().interrupt();
                    throw new IOException("SSE reconnect backoff interrupted by host cancellation", ie);
                }
            }
            attempt++;
        }

        if (terminationError != null && Thread.currentThread().isInterrupted()) {
            // A host interruption that raced a normal termination must propagate
            // as a throw rather than return a StreamResponse with the interrupt
            // flag left set.
            throw new IOException("SSE stream interrupted by host cancellation (raced a "
                    + terminationError + " termination)", new InterruptedException());
        }

        // The event list is returned as accumulated, in arrival order across all attempts.
        return new StreamResponse(statusCode, responseHeaders, state.events,
                terminationError, state.lastEventId, state.retryMs);
    }

    /**
     * The reconnect attempt's response was terminally rejected: a non-2xx status,
     * or a 2xx whose {@code Content-Type} values are present but none is
     * {@code text/event-stream}. A 2xx without any {@code Content-Type} is accepted.
     * Only reconnects are policed; the first attempt is exempt.
     */
    private static boolean reconnectResponseRejected(int status, Map<String, List<String>> headers) {
        // Any status outside 200-299, including 1xx and 3xx, is rejected.
        if (status < 200 || status >= 300) {
            return true;
        }
        List<String> values = contentTypeValues(headers);
        if (values.isEmpty()) {
            return false;
        }
        for (String v : values) {
            int semi = v.indexOf(';');
            // Media-type parameters are ignored and the comparison ignores case, so
            // "Text/Event-Stream; charset=utf-8" is accepted. One matching value among several is
            // enough.
            String mediaType = (semi >= 0 ? v.substring(0, semi) : v).trim();
            if (mediaType.equalsIgnoreCase("text/event-stream")) {
                return false;
            }
        }
        return true;
    }

    /** Termination-error text shared by both rejection sites. */
    private static String rejectionMessage(int status, Map<String, List<String>> headers) {
        return "reconnect response rejected: status " + status
                + ", content-type " + String.join(", ", contentTypeValues(headers));
    }

    private static List<String> contentTypeValues(Map<String, List<String>> headers) {
        List<String> values = new ArrayList<>();
        if (headers != null) {
            headers.forEach((name, list) -> {
                // Header names are matched ignoring case, so values under differently cased keys
                // are merged.
                if (name.equalsIgnoreCase("Content-Type") && list != null) {
                    values.addAll(list);
                }
            });
        }
        return values;
    }

    /**
     * Build one attempt's request: caller headers verbatim, the method from
     * {@code StreamRequest.method()} (defaulting to "POST"), the body if any,
     * a {@code Last-Event-ID} header on reconnects (attempt > 0, once any id was
     * seen), and the remaining receive budget as the request timeout.
     */
    private java.net.http.HttpRequest buildAttemptRequest(
            StreamRequest request, URI uri, SseParseState state, int attempt, long remainingNanos) {
        java.net.http.HttpRequest.Builder reqBuilder = java.net.http.HttpRequest.newBuilder()
                .uri(uri)
                .method(request.method() != null ? request.method() : "POST",
                        request.body() != null
                                ? java.net.http.HttpRequest.BodyPublishers.ofString(request.body())
                                : java.net.http.HttpRequest.BodyPublishers.noBody());
        if (request.headers() != null) {
            // header() appends values, so repeated caller values all go out. Headers that
            // HttpClient restricts throw IllegalArgumentException here.
            request.headers().forEach(reqBuilder::header);
        }
        if (attempt > 0 && state.lastEventId != null) {
            // setHeader replaces any caller-supplied Last-Event-ID with the id the stream last
            // sent.
            reqBuilder.setHeader("Last-Event-ID", state.lastEventId);
        }
        // Bound the request itself by the remaining overall deadline too.
        reqBuilder.timeout(Duration.ofNanos(remainingNanos));
        return reqBuilder.build();
    }

    /**
     * Outcome of one connect+read attempt: the status/headers (null when no
     * response arrived), the buffered lines, whether the body ended cleanly, and
     * the termination-error text (null on a clean end).
     */
    record AttemptOutcome(Integer statusCode, Map<String, List<String>> headers,
                          List<String> lines, boolean cleanEof, String terminationError) {}

    /**
     * Injectable connect+read seam (package-private) — the default delegates to
     * {@link #readAttempt}. {@code rejectReconnectResponse} turns a rejected
     * reconnect response into an outcome carrying a rejection termination error
     * instead of reading its body.
     */
    @FunctionalInterface
    interface AttemptConnector {
        AttemptOutcome connect(java.net.http.HttpRequest httpReq, long remainingNanos,
                boolean rejectReconnectResponse) throws IOException;
    }

    /**
     * One attempt's async read via {@code BodyHandlers.ofLines()}, queueing lines
     * as they arrive so a dirty read (timeout / failure) can still surface
     * whatever lines were read. The whole send + read is bounded by
     * {@code orTimeout}. On failure both futures are cancelled and a body that
     * already arrived is closed; status/headers
     * are reported only if the response had already arrived.
     */
    private AttemptOutcome readAttempt(
            java.net.http.HttpRequest httpReq, long remainingNanos, boolean police) throws IOException {
        // Lines are added on the client's thread while this thread may copy them after a timeout,
        // so the queue must be concurrent.
        Queue<String> lines = new ConcurrentLinkedQueue<>();
        java.net.http.HttpResponse<Stream<String>> captured = null;

        CompletableFuture<java.net.http.HttpResponse<Stream<String>>> sendFuture = client.sendAsync(
                httpReq,
                java.net.http.HttpResponse.BodyHandlers.ofLines());

        CompletableFuture<AttemptOutcome> readFuture = sendFuture.thenApply(resp -> {
            Map<String, List<String>> headers = copyHeaders(resp);
            if (police && reconnectResponseRejected(resp.statusCode(), headers)) {
                // Terminal: release the connection (drop the body, never parse it)
                // and report the rejection as this attempt's termination error.
                resp.body().close();
                return new AttemptOutcome(resp.statusCode(), headers, new ArrayList<>(),
                        false, rejectionMessage(resp.statusCode(), headers));
            }
            // Lines arrive on the client executor; close the body when done.
            try (Stream<String> body = resp.body()) {
                // forEach blocks until the body ends; this is the part orTimeout bounds.
                body.forEach(lines::add);
            }
            // Clean stream end: whatever was buffered is a complete parse input.
            return new AttemptOutcome(resp.statusCode(), headers, new ArrayList<>(lines),
                    true, null);
        });

        try {
            // orTimeout fails readFuture with a TimeoutException, which get() surfaces wrapped in
            // an ExecutionException.
            return readFuture.orTimeout(remainingNanos, TimeUnit.NANOSECONDS).get();
        } catch (InterruptedException ie) {
            // Host cancellation: abort the attempt (releasing the socket) and
            // propagate interruption instead of reporting a "timeout" result.
            readFuture.cancel(true);
            sendFuture.cancel(true);
            // Cancelling does not stop a body read already under way; closing the body does.
            sendFuture.thenAccept(resp -> resp.body().close());
            Thread.currentThread().interrupt();
            throw new IOException("SSE body read interrupted by host cancellation", ie);
        } catch (ExecutionException | CancellationException ce) {
            // Abort the attempt; the lines read so far are still returned.
            readFuture.cancel(true);
            sendFuture.cancel(true);
            sendFuture.thenAccept(resp -> resp.body().close());
            // Unwrap to the real cause so TimeoutException and interruption can be recognised.
            Throwable cause = (ce instanceof ExecutionException && ce.getCause() != null)
                    ? ce.getCause() : ce;
            if (hasInterruptedCause(cause)) {
                // Restore the flag and throw so interruption never resolves as
                // a normal result.
                Thread.currentThread().interrupt();
                throw new IOException("SSE body read interrupted by host cancellation", cause);
            }
            // Status/headers are recovered only when the send future completed
            // normally before the cancel.
            if (sendFuture.isDone() && !sendFuture.isCompletedExceptionally()
                    && !sendFuture.isCancelled()) {
                // getNow cannot block or throw here, because the send future was checked to have
                // completed normally.
                captured = sendFuture.getNow(null);
            }
            String termination;
            if (cause instanceof TimeoutException) {
                termination = "timeout";
            } else {
                // Falls back to the class name so a failed attempt always carries a non-null
                // termination error; null is reserved for a clean end.
                termination = cause.getMessage() != null
                        ? cause.getMessage()
                        : cause.getClass().getSimpleName();
            }
            return new AttemptOutcome(
                    captured != null ? captured.statusCode() : null,
                    captured != null ? copyHeaders(captured) : null,
                    new ArrayList<>(lines),
                    false,
                    termination);
        }
    }

    /** Mutable, order-preserving copy of the response headers. */
    private static Map<String, List<String>> copyHeaders(
            java.net.http.HttpResponse<?> resp) {
        Map<String, List<String>> headers = new LinkedHashMap<>();
        // List values are copied so callers can mutate the result.
        resp.headers().map().forEach((k, v) -> headers.put(k, new ArrayList<>(v)));
        return headers;
    }

    /** Does the cause chain carry an {@link InterruptedException}? */
    private static boolean hasInterruptedCause(Throwable e) {
        return CauseChain.contains(e, InterruptedException.class);
    }
}
