package io.elbetix.arazzo.wasi.telemetry;

/**
 * Fail-safe wrapper for {@link MetricsRecorder}: forwards every call and swallows any thrown
 * runtime error so a fault in the metrics sink can never break the workflow it serves.
 */
public final class SafeMetricsRecorder implements MetricsRecorder {

    private final MetricsRecorder delegate;
    public SafeMetricsRecorder(MetricsRecorder delegate) {
        // A null delegate is replaced by NOOP, so the forwarding calls below never hit a null
        // reference.
        this.delegate = delegate == null ? MetricsRecorder.NOOP : delegate;
    }

    @Override
    public void recordHttpDuration(double milliseconds, String method, int statusCode) {
        // Only RuntimeException is caught; an Error thrown by the delegate still propagates.
        try {
            delegate.recordHttpDuration(milliseconds, method, statusCode);
        } catch (RuntimeException ignored) {
            // a broken metrics sink must never break the workflow — swallow, never throw
        }
    }

    @Override
    public void incrementWorkflowExecution(boolean success) {
        try {
            delegate.incrementWorkflowExecution(success);
        } catch (RuntimeException ignored) {
            // swallow, never throw
        }
    }
}
