package io.elbetix.arazzo.wasi.telemetry;

/**
 * Span kind: CLIENT for outbound calls, INTERNAL for in-process work.
 */
public enum SpanKind {
    /**
     * OtelTracer maps each constant explicitly, so a new constant needs a matching case there.
     */
    INTERNAL,
    CLIENT,
}
