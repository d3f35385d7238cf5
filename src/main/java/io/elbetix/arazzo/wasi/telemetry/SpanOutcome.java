package io.elbetix.arazzo.wasi.telemetry;

import java.time.Instant;
import java.util.Map;

/**
 * Outcome recorded on a span at end: a status plus optional error type, a bag of outcome
 * attributes, and an optional {@code endTimestamp} so the span's end can reflect the real
 * work rather than the moment the span is ended.
 */
public record SpanOutcome(SpanStatus status, String errorType, Map<String, Object> attributes, Instant endTimestamp) {
    public SpanOutcome {
        // Map.copyOf detaches the bag from the caller's map and makes it immutable. It throws
        // NullPointerException on a null key or value, even though OtelTracer would skip null
        // values.
        attributes = attributes == null ? Map.of() : Map.copyOf(attributes);
        // endTimestamp may be null — means "end at the time the span is ended".
    }

    /** Convenience for callers that don't carry an end timestamp. */
    public SpanOutcome(SpanStatus status, String errorType, Map<String, Object> attributes) {
        this(status, errorType, attributes, null);
    }

    public static SpanOutcome ok() {
        // There is no errorType, so endSpan sets no error.type attribute.
        return new SpanOutcome(SpanStatus.OK, null, Map.of());
    }

    public static SpanOutcome ok(Map<String, Object> attributes) {
        return new SpanOutcome(SpanStatus.OK, null, attributes);
    }

    public static SpanOutcome error(String errorType, Map<String, Object> attributes) {
        return new SpanOutcome(SpanStatus.ERROR, errorType, attributes);
    }

    public static SpanOutcome of(boolean success, Map<String, Object> attributes) {
        // of(false, ...) marks the span ERROR but carries no errorType, so no error.type attribute
        // is set.
        return new SpanOutcome(success ? SpanStatus.OK : SpanStatus.ERROR, null, attributes);
    }

    /** Returns a copy of this outcome ended at the supplied instant. */
    public SpanOutcome endingAt(Instant endTimestamp) {
        // This reuses the already copied attributes; status and errorType are unchanged.
        return new SpanOutcome(status, errorType, attributes, endTimestamp);
    }
}
