package io.elbetix.arazzo.wasi;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

/**
 * Result of an {@code arazzo_bundle} or {@code arazzo_load_bundled} export - the bundled
 * Arazzo document plus any bundler diagnostics.
 *
 * <p>The bundled document is kept as a raw {@link JsonNode} tree. Callers parse
 * {@link #bundledDocument()} with their own JSON library when they need typed access.
 *
 * @param bundledDocument  the bundled document as a JSON tree, or {@code null} when none present
 * @param diagnostics      zero or more structured bundler diagnostics
 * @param rawJson          the original UTF-8 response JSON
 */
public record BundleResult(
        JsonNode bundledDocument,
        List<Diagnostic> diagnostics,
        String rawJson) {

    /** Returns the {@code arazzo} spec version string (e.g. {@code "1.0.1"}) on the bundled doc. */
    public Optional<String> specVersion() {
        if (bundledDocument == null) return Optional.empty();
        JsonNode v = bundledDocument.path("arazzo");
        // Only a textual value counts, so a numeric "arazzo" such as 1.0 gives an empty result.
        if (v.isMissingNode() || v.isNull() || !v.isTextual()) return Optional.empty();
        return Optional.of(v.asText());
    }

    /**
     * Decode the driver envelope into a typed result.
     *
     * @throws IllegalArgumentException if {@code node} is {@code null}
     */
    static BundleResult fromJson(JsonNode node, String rawJson) {
        if (node == null) {
            throw new IllegalArgumentException("BundleResult envelope must not be null");
        }
        // path never returns null. An absent key gives a missing node, which is handled below.
        JsonNode result = node.path("result");
        JsonNode diagsNode = node.path("diagnostics");
        List<Diagnostic> diags = new ArrayList<>();
        if (diagsNode.isArray()) {
            for (JsonNode d : diagsNode) {
                // Entries that are not objects are skipped silently instead of failing the whole
                // result.
                if (d != null && d.isObject()) {
                    diags.add(Diagnostic.fromJson(d));
                }
            }
        }
        // An explicit JSON null and an absent "result" both become null. The diagnostics list is
        // unmodifiable and may be empty.
        return new BundleResult(
                (result.isNull() || result.isMissingNode()) ? null : result,
                Collections.unmodifiableList(diags),
                rawJson);
    }
}
