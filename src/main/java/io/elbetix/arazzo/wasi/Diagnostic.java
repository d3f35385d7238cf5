package io.elbetix.arazzo.wasi;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.JsonNode;

/**
 * A diagnostic from parsing or generating an Arazzo document, as found in the
 * result envelope's {@code diagnostics[]} entries.
 *
 * @param code diagnostic code
 * @param message human-readable message
 * @param severity error / warning / info classification
 * @param path path into the offending document (may be empty)
 * @param hint optional remediation hint
 * @param source optional source locator (may be {@code null})
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record Diagnostic(String code, String message, Severity severity, String path, String hint, String source) {

    /** Parse a Diagnostic from a Jackson JsonNode (one diagnostics[] entry). */
    static Diagnostic fromJson(JsonNode node) {
        // Only JSON objects are accepted; arrays, scalars and null throw.
        if (node == null || !node.isObject()) {
            throw new IllegalArgumentException("Diagnostic node must be a non-null JSON object");
        }
        // Missing text fields become "". A missing severity defaults to "error", and an unknown
        // severity throws from Severity.fromString. Hint and source are null when absent or JSON
        // null.
        return new Diagnostic(
                node.path("code").asText(""),
                node.path("message").asText(""),
                Severity.fromString(node.path("severity").asText("error")),
                node.path("path").asText(""),
                node.has("hint") && !node.get("hint").isNull() ? node.get("hint").asText() : null,
                node.has("source") && !node.get("source").isNull() ? node.get("source").asText() : null);
    }
}
