package io.elbetix.arazzo.wasi.telemetry;

import java.util.Map;

/**
 * Tracing port. All handles ({@link ContextHandle}, {@link SpanHandle}) are opaque tokens the
 * tracer implementation maps to its own context / span representation. {@link #NOOP} is the
 * default for hosts that do not expose spans. The {@link #isRecording} default returns
 * {@code true} (permissive).
 */
public interface Tracer {
    /** Extract the inbound carrier into a tracing context. */
    ContextHandle extract(Map<String, String> inboundCarrier);

    /** Open a span parented on {@code parent}; yields the span handle plus its derived child context. */
    SpanScope startSpan(SpanSpec spec, ContextHandle parent);

    /** Write the outbound carrier for {@code context} into {@code mutableCarrier}. */
    void inject(ContextHandle context, Map<String, String> mutableCarrier);

    /** Add a span event carrying {@code attributes}. No-op for the no-op span. */
    void addEvent(SpanHandle span, String name, Map<String, Object> attributes);

    /** End a span with its recorded outcome. No-op for the no-op span. */
    void endSpan(SpanHandle span, SpanOutcome outcome);

    /**
     * True when {@code span} is a live span that the tracer records. The default of
     * {@code true} is permissive so an implementation without this knowledge stays
     * behaviour-preserving.
     */
    default boolean isRecording(SpanHandle span) {
        // Implementations that don't override this report every span as recording, including the
        // no-op span.
        return true;
    }

    /** The no-op context — distinct by identity. */
    ContextHandle NOOP_CONTEXT = new ContextHandle() {};
    /** The no-op span — every {@link #startSpan} of {@link #NOOP} returns it. */
    SpanHandle NOOP_SPAN = new SpanHandle() {};

    /** No-op tracer: every span is the no-op span, every call drops, nothing is exported. */
    Tracer NOOP = new Tracer() {
        @Override
        public ContextHandle extract(Map<String, String> inboundCarrier) {
            // Returns the same shared handle whatever the carrier, including null.
            return NOOP_CONTEXT;
        }

        @Override
        public SpanScope startSpan(SpanSpec spec, ContextHandle parent) {
            // Each call builds a new scope, but it always holds the shared NOOP_SPAN and
            // NOOP_CONTEXT.
            return new SpanScope(NOOP_SPAN, NOOP_CONTEXT);
        }

        @Override
        public void inject(ContextHandle context, Map<String, String> mutableCarrier) {
            // drop
        }

        @Override
        public void addEvent(SpanHandle span, String name, Map<String, Object> attributes) {
            // drop
        }

        @Override
        public void endSpan(SpanHandle span, SpanOutcome outcome) {
            // drop
        }

        @Override
        public boolean isRecording(SpanHandle span) {
            // This overrides the permissive default, so the no-op tracer never reports a span as
            // recording.
            return false;
        }
    };
}
