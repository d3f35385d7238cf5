package io.elbetix.arazzo.wasi;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Result of Arazzo document validation.
 *
 * @param valid       true if no error-severity diagnostics were found
 * @param diagnostics all diagnostics produced during validation
 */
public record ValidationResult(
        boolean valid,
        List<Diagnostic> diagnostics
) {

    static ValidationResult fromJson(JsonNode node) {
        // Null or non-array input throws rather than returning an empty result.
        if (node == null || !node.isArray()) {
            throw new IllegalArgumentException("ValidationResult node must be a non-null JSON array");
        }

        List<Diagnostic> diagnostics = new ArrayList<>();
        for (JsonNode item : node) {
            diagnostics.add(Diagnostic.fromJson(item));
        }

        // Only ERROR diagnostics clear valid, so warnings keep it true and an empty array counts
        // as valid.
        boolean valid = diagnostics.stream()
                .noneMatch(d -> d.severity() == Severity.ERROR);

        // Returned read-only, so callers cannot add diagnostics after valid was computed.
        return new ValidationResult(valid, Collections.unmodifiableList(diagnostics));
    }
}
