package io.elbetix.arazzo.wasi.telemetry;

import java.util.Map;
import java.util.function.Consumer;

/**
 * Non-breaking wrapper for {@link Tracer}: forwards every call and swallows any thrown
 * runtime error so a fault in telemetry can never break the workflow it serves. On the
 * first failure it disables itself and reports the error to the {@code onError} sink;
 * afterwards every call except {@link #endSpan} is an immediate no-op returning the safe
 * defaults ({@link Tracer#NOOP_CONTEXT} / {@link Tracer#NOOP_SPAN}) and
 * {@code isRecording == false}.
 */
public final class SafeTracer implements Tracer {

    private final Tracer delegate;
    private final Consumer<Throwable> onError;
    /**
     * This is a one-way latch that is never cleared. After the first failure the delegate is
     * bypassed for the life of this wrapper, except by endSpan.
     */
    private boolean disabled;

    public SafeTracer(Tracer delegate, Consumer<Throwable> onError) {
        // A null delegate becomes Tracer.NOOP, so forwarding never hits a null reference.
        this.delegate = delegate == null ? Tracer.NOOP : delegate;
        this.onError = onError;
    }

    /** Convenience for an unwired sink (errors are dropped). */
    public SafeTracer(Tracer delegate) {
        this(delegate, null);
    }

    private void onError(Throwable t) {
        // The wrapper is disabled before the sink runs, so a sink that throws still leaves it
        // disabled.
        disabled = true;
        if (onError != null) {
            try {
                onError.accept(t);
            } catch (RuntimeException ignored) {
                // a broken error sink must not break the workflow either — swallow, never throw
            }
        }
    }

    @Override
    public ContextHandle extract(Map<String, String> carrier) {
        if (disabled) return Tracer.NOOP_CONTEXT;
        try {
            return delegate.extract(carrier);
        } catch (RuntimeException t) {
            onError(t);
            return Tracer.NOOP_CONTEXT;
        }
    }

    @Override
    public SpanScope startSpan(SpanSpec spec, ContextHandle parent) {
        // A fresh scope pairs the shared no-op handles. OtelTracer treats both as foreign and
        // ignores them.
        if (disabled) return new SpanScope(Tracer.NOOP_SPAN, Tracer.NOOP_CONTEXT);
        try {
            return delegate.startSpan(spec, parent);
        } catch (RuntimeException t) {
            onError(t);
            return new SpanScope(Tracer.NOOP_SPAN, Tracer.NOOP_CONTEXT);
        }
    }

    @Override
    public void inject(ContextHandle context, Map<String, String> mutableCarrier) {
        if (disabled) return;
        try {
            delegate.inject(context, mutableCarrier);
        } catch (RuntimeException t) {
            onError(t);
        }
    }

    @Override
    public void addEvent(SpanHandle span, String name, Map<String, Object> attributes) {
        if (disabled) return;
        try {
            delegate.addEvent(span, name, attributes);
        } catch (RuntimeException t) {
            onError(t);
        }
    }

    @Override
    public void endSpan(SpanHandle span, SpanOutcome outcome) {
        // Always forwarded, even once disabled, so already-started spans still get ended;
        // any fault is swallowed so it can never break the workflow.
        try {
            // This is reached even while disabled. Any failure here is reported to onError again
            // on every call.
            delegate.endSpan(span, outcome);
        } catch (RuntimeException t) {
            onError(t);
        }
    }

    @Override
    public boolean isRecording(SpanHandle span) {
        // While disabled this reports not recording, the same answer Tracer.NOOP gives.
        if (disabled) return false;
        try {
            return delegate.isRecording(span);
        } catch (RuntimeException t) {
            onError(t);
            return false;
        }
    }
}
