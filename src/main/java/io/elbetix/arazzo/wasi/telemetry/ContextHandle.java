package io.elbetix.arazzo.wasi.telemetry;

/**
 * Opaque handle to a tracing context, for example one extracted from an inbound carrier.
 * Like {@link SpanHandle}, the concrete representation belongs to the tracer implementation;
 * callers only carry the token. {@link Tracer#NOOP_CONTEXT} is the no-op handle.
 */
public interface ContextHandle {}
