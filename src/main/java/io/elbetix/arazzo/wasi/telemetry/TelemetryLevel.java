package io.elbetix.arazzo.wasi.telemetry;

/**
 * The recording/export posture the operator selects.
 *
 * <ul>
 *   <li>{@link #OFF} — emit nothing.</li>
 *   <li>{@link #BASIC} — export the baseline set.</li>
 *   <li>{@link #VERBOSE} — export beyond the baseline set.</li>
 * </ul>
 *
 * <p>Each level carries its own stable wire name so the mapping is explicit rather than
 * relying on {@code name()}.
 */
public enum TelemetryLevel {
    /** Emit nothing. */
    OFF("off"),
    /** Export the baseline set. */
    BASIC("basic"),
    /** Export beyond the baseline set. */
    VERBOSE("verbose");

    /**
     * Wire names are fixed strings, so renaming a constant does not change what is read or
     * written.
     */
    private final String wire;

    TelemetryLevel(String wire) {
        this.wire = wire;
    }

    /** The wire name of this level. */
    public String wire() {
        return wire;
    }

    /** True when this level exports telemetry (anything but {@link #OFF}). */
    public boolean drains() {
        // BASIC and VERBOSE both return true; this check does not tell them apart.
        return this != OFF;
    }
}
