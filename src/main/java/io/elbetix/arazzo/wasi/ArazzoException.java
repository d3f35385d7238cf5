package io.elbetix.arazzo.wasi;

/**
 * Checked failure reported by the Arazzo WASI driver or by the host loop around it.
 *
 * <p>The {@code code} is the driver's upper-snake-case error code (for example
 * {@code INVALID_INPUT}, {@code WORKFLOW_NOT_FOUND}) or one the host raises itself
 * ({@code INTERRUPTED}, {@code PROTOCOL_ERROR}, {@code ABI_INVALID_TOKEN}).
 */
public class ArazzoException extends Exception {

    private final String code;
    private final boolean retryable;

    /**
     * @param code      the error code
     * @param message   human-readable message
     * @param retryable whether the same call may succeed when tried again
     */
    public ArazzoException(String code, String message, boolean retryable) {
        super(message);
        this.code = code;
        this.retryable = retryable;
    }

    /** The error code, such as {@code INVALID_INPUT} or {@code INTERRUPTED}. */
    public String getCode() {
        return code;
    }

    /** Whether the same call may succeed when tried again. */
    public boolean isRetryable() {
        return retryable;
    }
}
