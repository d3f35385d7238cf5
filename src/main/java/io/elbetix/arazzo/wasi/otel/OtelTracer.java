/*
 * Adapts the workflow's tracing port to the OpenTelemetry API by wrapping OTel Span and Context
 * objects in two private record handles; handles of any other kind are ignored or replaced by
 * defaults. extract turns an inbound header map into a context. startSpan parents a new span on a
 * context and returns it with a child context, which nested spans use as their parent and inject
 * writes into outbound headers. addEvent and endSpan act on the span handle. Header reads and
 * writes go through a getter and a setter that match names case-insensitively.
 */
package io.elbetix.arazzo.wasi.otel;

import io.elbetix.arazzo.wasi.telemetry.ContextHandle;
import io.elbetix.arazzo.wasi.telemetry.SpanHandle;
import io.elbetix.arazzo.wasi.telemetry.SpanOutcome;
import io.elbetix.arazzo.wasi.telemetry.SpanScope;
import io.elbetix.arazzo.wasi.telemetry.SpanSpec;
import io.elbetix.arazzo.wasi.telemetry.Tracer;
import io.opentelemetry.api.OpenTelemetry;
import io.opentelemetry.api.common.AttributeKey;
import io.opentelemetry.api.common.Attributes;
import io.opentelemetry.api.common.AttributesBuilder;
import io.opentelemetry.api.trace.Span;
import io.opentelemetry.api.trace.SpanBuilder;
import io.opentelemetry.api.trace.SpanContext;
import io.opentelemetry.api.trace.SpanKind;
import io.opentelemetry.api.trace.StatusCode;
import io.opentelemetry.context.Context;
import io.opentelemetry.context.propagation.ContextPropagators;
import io.opentelemetry.context.propagation.TextMapGetter;
import io.opentelemetry.context.propagation.TextMapSetter;

import java.util.Map;

/**
 * OpenTelemetry-backed {@link Tracer}, constructed against an OpenTelemetry tracer and the
 * {@link ContextPropagators} supplied by the embedder.
 *
 * <p>Propagation uses the OTel text-map propagator over a {@code Map<String,String>} carrier.
 */
public final class OtelTracer implements Tracer {

    /**
     * Instrumentation scope name for the tracer; OtelMetricsRecorder.create uses it for its meter
     * as well.
     */
    public static final String SCOPE = "io.elbetix.arazzo.wasi";

    private static final TextMapGetter<Map<String, String>> GETTER = new TextMapGetter<>() {
        @Override
        public Iterable<String> keys(Map<String, String> carrier) {
            return carrier.keySet();
        }

        @Override
        public String get(Map<String, String> carrier, String key) {
            if (carrier == null) return null;
            String direct = carrier.get(key);
            if (direct != null) return direct;
            // Case-insensitive fallback: inbound trace headers may arrive in a different case
            // (e.g. "Traceparent") than the name the propagator looks up.
            for (Map.Entry<String, String> e : carrier.entrySet()) {
                if (e.getKey().equalsIgnoreCase(key)) return e.getValue();
            }
            return null;
        }
    };

    private static final TextMapSetter<Map<String, String>> SETTER = (carrier, key, value) -> {
        if (carrier == null) return;
        // Case-insensitive replace: avoids emitting duplicate differently-cased headers
        // when the carrier already holds the same name in another case (e.g. "Traceparent").
        carrier.entrySet().removeIf(e -> e.getKey().equalsIgnoreCase(key));
        // Put runs after the removal, so the propagator's own spelling is the only copy left; e.g.
        // {"Traceparent": a} becomes {"traceparent": b}.
        carrier.put(key, value);
    };

    private final io.opentelemetry.api.trace.Tracer tracer;
    private final ContextPropagators propagators;
    public OtelTracer(io.opentelemetry.api.trace.Tracer tracer, ContextPropagators propagators) {
        this.tracer = tracer;
        this.propagators = propagators;
    }

    /** Convenience factory taking an {@link OpenTelemetry} handle. */
    public static OtelTracer create(OpenTelemetry openTelemetry) {
        return new OtelTracer(openTelemetry.getTracer(SCOPE), openTelemetry.getPropagators());
    }

    @Override
    public ContextHandle extract(Map<String, String> carrier) {
        Context ctx = Context.root();
        // A null or empty carrier skips the propagator and returns the bare root context, which
        // holds no span, so a span parented on it starts a new trace.
        if (carrier == null || carrier.isEmpty()) return new OtelContext(ctx);
        return new OtelContext(propagators.getTextMapPropagator().extract(ctx, carrier, GETTER));
    }

    @Override
    public SpanScope startSpan(SpanSpec spec, ContextHandle parent) {
        // A handle this tracer did not create, such as Tracer.NOOP_CONTEXT, falls back to the
        // thread's current OTel context.
        Context parentCtx =
            (parent instanceof OtelContext oc) ? oc.context() : Context.current();
        SpanBuilder builder =
            tracer
                .spanBuilder(spec.name())
                .setParent(parentCtx)
                .setSpanKind(toOtelKind(spec.kind()))
                .setAllAttributes(toAttributes(spec.attributes()));
        // Real start instant so the backend timeline reflects when the work actually happened.
        if (spec.startTimestamp() != null) builder.setStartTimestamp(spec.startTimestamp());
        // Link every valid span context carried by the spec's links.
        for (ContextHandle link : spec.links()) {
            // Foreign handles are skipped, and so are contexts without a valid span (for example a
            // root context from extract).
            if (link instanceof OtelContext lc) {
                SpanContext linked = Span.fromContext(lc.context()).getSpanContext();
                if (linked.isValid()) builder.addLink(linked);
            }
        }
        Span span = builder.startSpan();
        // The child context is the parent plus the new span, so injecting it propagates this
        // span's ids and parenting on it nests under this span.
        Context childCtx = parentCtx.with(span);
        return new SpanScope(new OtelSpan(span), new OtelContext(childCtx));
    }

    @Override
    public void inject(ContextHandle context, Map<String, String> mutableCarrier) {
        // A foreign handle or a null carrier writes nothing.
        if (!(context instanceof OtelContext oc) || mutableCarrier == null) return;
        propagators.getTextMapPropagator().inject(oc.context(), mutableCarrier, SETTER);
    }

    @Override
    public void addEvent(SpanHandle span, String name, Map<String, Object> attributes) {
        // Foreign handles such as Tracer.NOOP_SPAN are ignored.
        if (span instanceof OtelSpan os) {
            os.span().addEvent(name, toAttributes(attributes));
        }
    }

    @Override
    public void endSpan(SpanHandle span, SpanOutcome outcome) {
        if (!(span instanceof OtelSpan os)) return;
        Span s = os.span();
        // Attributes and status go on before end, because OTel ignores changes made to a span
        // after it has ended.
        s.setAllAttributes(toAttributes(outcome.attributes()));
        if (outcome.errorType() != null) {
            // Set after the attribute bag, so it overwrites any "error.type" key in
            // outcome.attributes().
            s.setAttribute("error.type", outcome.errorType());
        }
        switch (outcome.status()) {
            case ERROR -> s.setStatus(StatusCode.ERROR);
            case OK -> s.setStatus(StatusCode.OK);
            case UNSET -> { /* leave UNSET */ }
        }
        // End at the supplied instant so the span duration reflects the real work (when supplied).
        if (outcome.endTimestamp() != null) {
            s.end(outcome.endTimestamp());
        } else {
            s.end();
        }
    }

    @Override
    public boolean isRecording(SpanHandle span) {
        // Foreign handles report false, unlike the permissive default of the Tracer interface.
        return span instanceof OtelSpan os && os.span().isRecording();
    }

    /**
     * The switch expression must cover every port kind, so a new SpanKind constant fails
     * compilation here until it is mapped.
     */
    private static SpanKind toOtelKind(io.elbetix.arazzo.wasi.telemetry.SpanKind kind) {
        return switch (kind) {
            case CLIENT -> SpanKind.CLIENT;
            case INTERNAL -> SpanKind.INTERNAL;
        };
    }

    /** Builds an {@link Attributes} from a {@code String/Object} map; dotted keys are literal OTel names. */
    private static Attributes toAttributes(Map<String, Object> attrs) {
        // Null and empty maps both yield the shared empty Attributes.
        if (attrs == null || attrs.isEmpty()) return Attributes.empty();
        AttributesBuilder b = Attributes.builder();
        for (Map.Entry<String, Object> e : attrs.entrySet()) {
            String k = e.getKey();
            Object v = e.getValue();
            // Null values are dropped rather than stored as the string "null".
            if (v == null) continue;
            // Integer 200 becomes long 200 and Float becomes double. Any other type, such as Byte
            // or Character, is stored as String.valueOf(v), so 'x' becomes "x".
            if (v instanceof String s) b.put(AttributeKey.stringKey(k), s);
            else if (v instanceof Boolean bool) b.put(AttributeKey.booleanKey(k), bool);
            else if (v instanceof Long || v instanceof Integer || v instanceof Short) b.put(
                AttributeKey.longKey(k),
                ((Number) v).longValue()
            );
            else if (v instanceof Double || v instanceof Float) b.put(AttributeKey.doubleKey(k), ((Number) v).doubleValue());
            else b.put(AttributeKey.stringKey(k), String.valueOf(v));
        }
        return b.build();
    }

    /**
     * Record equality compares the wrapped Span, so two handles for the same span are equal.
     */
    private record OtelSpan(Span span) implements SpanHandle {}
    private record OtelContext(Context context) implements ContextHandle {}
}
