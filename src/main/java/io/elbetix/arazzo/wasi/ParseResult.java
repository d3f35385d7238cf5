package io.elbetix.arazzo.wasi;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

/**
 * The result of parsing an Arazzo document.
 *
 * @param document the parsed Arazzo document ({@code null} when absent)
 * @param diagnostics parse diagnostics (empty for a clean run)
 * @param rawJson the raw envelope as a JSON string
 */
public record ParseResult(JsonNode document, List<Diagnostic> diagnostics, String rawJson) {

    /**
     * The Arazzo specification version this document declares via its top-level
     * {@code arazzo} key (e.g. {@code "1.0.1"}). Empty when the document is
     * absent or the key is missing / non-string.
     */
    public Optional<String> specVersion() {
        if (document == null) {
            return Optional.empty();
        }
        JsonNode v = document.path("arazzo");
        // A non-string value such as the number 1.0 yields empty rather than being coerced to
        // text.
        if (!v.isMissingNode() && !v.isNull() && v.isTextual()) {
            return Optional.of(v.asText());
        }
        return Optional.empty();
    }

    /**
     * Parses a ParseResult from the parse envelope
     * ({@code {"result": <AST>|null, "diagnostics": [...]}}). Non-object
     * diagnostics entries are skipped.
     */
    static ParseResult fromJson(JsonNode node, String rawJson) {
        // Only a Java null throws. A node without result or diagnostics yields a null document and
        // no diagnostics.
        if (node == null) {
            throw new IllegalArgumentException("ParseResult envelope must not be null");
        }
        JsonNode result = node.path("result");
        JsonNode diagsNode = node.path("diagnostics");
        List<Diagnostic> diags = new ArrayList<>();
        if (diagsNode.isArray()) {
            for (JsonNode d : diagsNode) {
                // Non-object entries are skipped so that Diagnostic.fromJson never sees one and
                // throws.
                if (d != null && d.isObject()) {
                    diags.add(Diagnostic.fromJson(d));
                }
            }
        }
        return new ParseResult(
                result.isNull() || result.isMissingNode() ? null : result,
                Collections.unmodifiableList(diags),
                rawJson);
    }
}
