package io.elbetix.arazzo.wasi.telemetry;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The injected telemetry wiring — tracer, metrics, inbound carrier, and the recording/export
 * posture.
 *
 * <p>Every field has a safe noop default — the no-op tracer/meter
 * ({@link Tracer#NOOP}/{@link MetricsRecorder#NOOP}), the empty map and
 * {@link TelemetryLevel#OFF}.
 *
 * <p>Use {@link #disabled()} for the all-noop baseline, or {@link #builder()} to wire a
 * tracer (and metrics) in. The value is an immutable snapshot; the inbound carrier map is
 * defensively copied.
 *
 * @see TelemetryLevel the recording/export posture (off | basic | verbose)
 */
public final class TelemetryOptions {

    /** The all-noop baseline — no-op tracer/meter, empty carrier, telemetry off. */
    private static final TelemetryOptions DISABLED = builder().build();

    private final Tracer tracer;
    private final MetricsRecorder metrics;
    private final Map<String, String> inboundCarrier;
    private final TelemetryLevel level;

    private TelemetryOptions(
        Tracer tracer,
        MetricsRecorder metrics,
        Map<String, String> inboundCarrier,
        TelemetryLevel level
    ) {
        this.tracer = tracer;
        this.metrics = metrics;
        this.inboundCarrier = inboundCarrier;
        this.level = level;
    }

    /** The all-noop baseline: no-op tracer and meter, an empty inbound carrier, telemetry off. */
    public static TelemetryOptions disabled() {
        // Every call returns the same instance, which is shareable because it is immutable.
        return DISABLED;
    }

    /** The spans tracer — defaults to the no-op {@link Tracer#NOOP}. */
    public Tracer tracer() {
        return tracer;
    }

    /** The metrics recorder — defaults to the no-op {@link MetricsRecorder#NOOP}. */
    public MetricsRecorder metrics() {
        return metrics;
    }

    /** Host-handed inbound carrier — empty when no upstream trace context was supplied. Never {@code null}. */
    public Map<String, String> inboundCarrier() {
        return inboundCarrier;
    }

    /** The operator recording/export posture — {@link TelemetryLevel#OFF} unless set on the builder. */
    public TelemetryLevel level() {
        return level;
    }

    /**
     * True when a real (non-noop) tracer was wired. The no-op tracer is compared by identity.
     */
    public boolean enabled() {
        // This is an identity check only. A SafeTracer wrapping NOOP, or any other no-op
        // implementation, counts as enabled. The level is not consulted, so OFF with a real tracer
        // still reports true.
        return tracer != Tracer.NOOP;
    }

    /** Starts a builder seeded with the noop defaults — telemetry disabled until a tracer is wired. */
    public static Builder builder() {
        return new Builder();
    }

    /** Mutable builder for {@link TelemetryOptions}; {@link #build()} snapshots an immutable value. */
    public static final class Builder {

        /**
         * The defaults match DISABLED, so build() on a fresh builder gives an equivalent all-noop
         * value.
         */
        private Tracer tracer = Tracer.NOOP;
        private MetricsRecorder metrics = MetricsRecorder.NOOP;
        /**
         * Insertion order is kept. A repeated name overwrites the earlier value but keeps that
         * entry's original position.
         */
        private final Map<String, String> inboundCarrier = new LinkedHashMap<>();
        private TelemetryLevel level = TelemetryLevel.OFF;

        private Builder() {}

        /**
         * Sets the spans tracer. A {@code null} argument resets to the no-op default, so the
         * built tracer is never {@code null}. Does not derive the level; pair with
         * {@link #level(TelemetryLevel)} to set the posture.
         */
        public Builder tracer(Tracer tracer) {
            // The tracer is stored as given and not wrapped in SafeTracer, so any fault isolation
            // is up to the caller.
            this.tracer = tracer == null ? Tracer.NOOP : tracer;
            return this;
        }

        /** Sets the operator recording/export posture. A {@code null} argument resets it to
         * {@link TelemetryLevel#OFF}. */
        public Builder level(TelemetryLevel level) {
            this.level = level == null ? TelemetryLevel.OFF : level;
            return this;
        }

        /** Sets the metrics recorder; {@code null} resets to the no-op default. */
        public Builder metrics(MetricsRecorder metrics) {
            // The recorder is stored as given and not wrapped in SafeMetricsRecorder.
            this.metrics = metrics == null ? MetricsRecorder.NOOP : metrics;
            return this;
        }

        /** Adds one entry to the host-handed inbound carrier. Null-safe (null entries ignored). */
        public Builder inbound(String name, String value) {
            // A pair with a null name or a null value is dropped silently.
            if (name != null && value != null) {
                this.inboundCarrier.put(name, value);
            }
            return this;
        }

        /** Adds all entries of a host-handed inbound carrier. Null-safe. */
        public Builder inbound(Map<String, String> carrier) {
            if (carrier != null) {
                // Each entry goes through inbound(name, value), so null names and values are
                // filtered. Entries merge into, and may overwrite, earlier ones.
                carrier.forEach(this::inbound);
            }
            return this;
        }

        /** Snapshots the immutable {@link TelemetryOptions}; unset fields fall back to the noops. */
        public TelemetryOptions build() {
            // The carrier is copied at build time, so later builder calls never change an already
            // built value and the builder can be reused.
            return new TelemetryOptions(tracer, metrics, Collections.unmodifiableMap(new LinkedHashMap<>(inboundCarrier)), level);
        }
    }
}
