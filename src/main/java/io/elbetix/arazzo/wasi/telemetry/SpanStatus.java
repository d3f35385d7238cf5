package io.elbetix.arazzo.wasi.telemetry;

/** Terminal status of a span. */
public enum SpanStatus {
    /**
     * OtelTracer sets no status for UNSET; only OK and ERROR call setStatus.
     */
    UNSET,
    OK,
    ERROR,
}
