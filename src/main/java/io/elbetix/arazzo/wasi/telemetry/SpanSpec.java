package io.elbetix.arazzo.wasi.telemetry;

import java.time.Instant;
import java.util.List;
import java.util.Map;

/**
 * Spec for opening a span. Carries the span name, kind, a bag of attributes, an optional
 * {@code startTimestamp}, and optional {@code links}. {@code attributes} may be empty;
 * {@code startTimestamp} may be {@code null} (meaning "start when the span is started");
 * {@code links} may be empty.
 */
public record SpanSpec(
    String name,
    SpanKind kind,
    Map<String, Object> attributes,
    Instant startTimestamp,
    List<ContextHandle> links
) {

    public SpanSpec {
        // Map.copyOf makes the bag immutable and throws NullPointerException on a null key or
        // value. A null attribute value fails here, before OtelTracer could skip it.
        attributes = attributes == null ? Map.of() : Map.copyOf(attributes);
        // List.copyOf also rejects null elements, so a null link fails here rather than being
        // skipped later.
        links = links == null ? List.of() : List.copyOf(links);
        // startTimestamp may be null — means "start when the span is started".
    }

    /** Convenience for callers that don't link their span (no links). */
    public SpanSpec(String name, SpanKind kind, Map<String, Object> attributes, Instant startTimestamp) {
        this(name, kind, attributes, startTimestamp, List.of());
    }

    /** Convenience for callers that don't date or link their span (no start timestamp, no links). */
    public SpanSpec(String name, SpanKind kind, Map<String, Object> attributes) {
        this(name, kind, attributes, null, List.of());
    }

    /** Convenience for a span with no attributes, no start timestamp, and no links. */
    public static SpanSpec of(String name, SpanKind kind) {
        // This is equivalent to the three-argument constructor with an empty attribute map.
        return new SpanSpec(name, kind, Map.of(), null, List.of());
    }

    /** Convenience for a span carrying attributes and a real start instant, no links. */
    public static SpanSpec at(String name, SpanKind kind, Map<String, Object> attributes, Instant startTimestamp) {
        return new SpanSpec(name, kind, attributes, startTimestamp, List.of());
    }

    /** Returns a copy of this spec carrying the supplied links. */
    public SpanSpec withLinks(List<ContextHandle> links) {
        // The supplied links replace any existing links rather than being appended. The list is
        // copied again by the canonical constructor.
        return new SpanSpec(name, kind, attributes, startTimestamp, links);
    }
}
