package io.elbetix.arazzo.wasi;

/**
 * Thrown when the arazzo_wasi.wasm file cannot be found through any discovery source.
 *
 * Searched locations:
 * 1. System property {@code arazzo.wasm.path}
 * 2. Environment variable {@code ARAZZO_WASM_PATH}
 * 3. Classpath resource {@code /wasm/arazzo_wasi.wasm}
 */
public class WasmNotFoundException extends RuntimeException {

    public WasmNotFoundException(String sysPropValue, String envVarValue) {
        super(buildMessage(sysPropValue, envVarValue));
    }

    private static String buildMessage(String sysPropValue, String envVarValue) {
        // The trailing backslashes join the text-block lines, so only %n produces line breaks,
        // using the platform separator.
        return String.format("""
                WASM binary not found. Searched:%n\
                  1. System property '%s': %s%n\
                  2. Environment variable '%s': %s%n\
                  3. Classpath resource '%s': (not found)""",
                ArazzoWasi.SYS_PROP_KEY, sysPropValue != null ? sysPropValue + " (file missing)" : "(not set)",
                ArazzoWasi.ENV_VAR_KEY, envVarValue != null ? envVarValue + " (file missing)" : "(not set)",
                ArazzoWasi.CLASSPATH_RESOURCE);
    }
}
