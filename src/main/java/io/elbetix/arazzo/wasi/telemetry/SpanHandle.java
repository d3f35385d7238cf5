package io.elbetix.arazzo.wasi.telemetry;

/**
 * Opaque handle to an open span. The concrete representation belongs to the tracer
 * implementation; callers only carry the token and never touch it.
 * {@link Tracer#NOOP_SPAN} is the no-op handle.
 */
public interface SpanHandle {}
