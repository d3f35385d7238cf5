package io.elbetix.arazzo.wasi.telemetry;

/**
 * Metrics port for the workflow instruments. Metric values are plain primitives.
 *
 * <p>Both instruments are recorded with bounded attribute sets (method, status
 * code, success — no route, operation, step, credential or body value).
 * {@link #NOOP} is the default.
 */
public interface MetricsRecorder {
    /** HTTP host-call duration in milliseconds, with bounded method + status attributes. */
    void recordHttpDuration(double milliseconds, String method, int statusCode);

    /** Workflow execution counter, with a bounded success attribute. */
    void incrementWorkflowExecution(boolean success);

    /** Drops every instrument. */
    MetricsRecorder NOOP = new MetricsRecorder() {
        // This one shared stateless instance is what TelemetryOptions and SafeMetricsRecorder fall
        // back to when given null. Both methods discard their arguments.
        @Override
        public void recordHttpDuration(double milliseconds, String method, int statusCode) {
            // drop
        }

        @Override
        public void incrementWorkflowExecution(boolean success) {
            // drop
        }
    };
}
