package io.elbetix.arazzo.wasi;

/**
 * Diagnostic severity, carried on the wire as the lowercase strings
 * {@code "error"}, {@code "warning"} and {@code "info"}.
 */
public enum Severity {
    ERROR("error"),
    WARNING("warning"),
    INFO("info");

    private final String wire;

    Severity(String wire) {
        this.wire = wire;
    }

    /** Parse a lowercase severity string. Throws on an unknown value. */
    public static Severity fromString(String value) {
        // Matching is case-sensitive: "Error" throws, and a null value throws NullPointerException
        // from the switch.
        return switch (value) {
            case "error" -> ERROR;
            case "warning" -> WARNING;
            case "info" -> INFO;
            default ->
                    throw new IllegalArgumentException(
                            "Unknown severity: '" + value + "' — expected 'error', 'warning', or 'info'");
        };
    }

    /** The lowercase wire string. */
    @Override
    public String toString() {
        // Returns the wire string, so toString() and name() differ: "error" versus "ERROR".
        return wire;
    }
}
