package io.elbetix.arazzo.wasi.otel;

import io.elbetix.arazzo.wasi.telemetry.MetricsRecorder;
import io.opentelemetry.api.OpenTelemetry;
import io.opentelemetry.api.common.Attributes;
import io.opentelemetry.api.metrics.DoubleHistogram;
import io.opentelemetry.api.metrics.LongCounter;
import io.opentelemetry.api.metrics.Meter;

/**
 * OpenTelemetry-backed {@link MetricsRecorder}. Instruments are created once against the
 * {@link Meter} and recorded against per call, with bounded attribute sets.
 */
public final class OtelMetricsRecorder implements MetricsRecorder {

    private final DoubleHistogram httpDuration;
    private final LongCounter workflowExecutions;

    /**
     * Both instruments are built once per recorder and reused by every record call.
     */
    public OtelMetricsRecorder(Meter meter) {
        this.httpDuration = meter
            .histogramBuilder("arazzo.http.duration")
            .setUnit("ms")
            .setDescription("Duration of host-side HTTP I/O performed for an Arazzo workflow.")
            .build();
        this.workflowExecutions = meter
            .counterBuilder("arazzo.workflow.executions")
            .setUnit("{execution}")
            .setDescription("Count of Arazzo workflow executions.")
            .build();
    }

    /** Convenience factory taking an {@link OpenTelemetry} handle. */
    public static OtelMetricsRecorder create(OpenTelemetry openTelemetry) {
        // This shares OtelTracer.SCOPE, so the meter and the tracer use the same instrumentation
        // scope name.
        return new OtelMetricsRecorder(openTelemetry.getMeter(OtelTracer.SCOPE));
    }

    @Override
    public void recordHttpDuration(double milliseconds, String method, int statusCode) {
        // Bounded attribute set: HTTP method + status code only — no route/host/path, which are request-controlled.
        var attrs = Attributes.builder()
            .put("http.request.method", method)
            .put("http.response.status_code", statusCode)
            .build();
        // The value is recorded exactly as given and must be milliseconds to match the "ms" unit
        // declared above.
        httpDuration.record(milliseconds, attrs);
    }

    @Override
    public void incrementWorkflowExecution(boolean success) {
        // Only the boolean outcome is attached, so this counter has at most two attribute
        // combinations.
        var attrs = Attributes.builder().put("arazzo.success", success).build();
        workflowExecutions.add(1L, attrs);
    }
}
