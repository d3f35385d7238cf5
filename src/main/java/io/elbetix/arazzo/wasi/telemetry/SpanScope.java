package io.elbetix.arazzo.wasi.telemetry;

/**
 * Paired {@link #span()} and derived child {@link #context()} produced by one
 * {@link Tracer#startSpan(SpanSpec, ContextHandle)}. {@code span} is the
 * handle for {@code addEvent}/{@code endSpan}; {@code context} is the derived
 * context a nested span, or an outbound {@code inject}, parents/carries.
 */
public record SpanScope(SpanHandle span, ContextHandle context) {}
