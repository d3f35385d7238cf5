package io.elbetix.arazzo.wasi;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.Map;

/**
 * Typed wrapper for the bundle export's input shape.
 *
 * <p>The serialized form is {@code {document, sources}} (plus an optional {@code baseUri}),
 * where {@code sources} is a map of filename -> content string. The builder lets callers
 * compose this without hand-rolling JSON escaping.
 *
 * @see ArazzoWasi#bundle(BundleInput)
 */
public final class BundleInput {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final String json;

    private BundleInput(String json) {
        this.json = json;
    }

    /** @return the serialized JSON representation passed to the bundle export */
    public String toJson() {
        return json;
    }

    /** Returns a new builder. */
    public static Builder builder() {
        return new Builder();
    }

    /** Fluent builder for {@link BundleInput}. */
    public static final class Builder {

        /**
         * Sources are gathered apart from the root and attached in build, so "sources" is always
         * present. For example, document("{}").source("a.yaml", "x") serializes to
         * {"document":{},"sources":{"a.yaml":"x"}}.
         */
        private final ObjectNode root = MAPPER.createObjectNode();
        private final ObjectNode sources = MAPPER.createObjectNode();

        private Builder() {}

        /** Sets the root Arazzo document to bundle, as a Jackson {@link JsonNode}. */
        public Builder document(JsonNode doc) {
            root.set("document", doc);
            return this;
        }

        /** Sets the root Arazzo document to bundle, parsed from a JSON string. */
        public Builder document(String docJson) {
            try {
                root.set("document", MAPPER.readTree(docJson));
            } catch (Exception e) {
                // A parse failure is rethrown unchecked, so callers need no checked exception
                // handling.
                throw new IllegalArgumentException("Invalid document JSON", e);
            }
            return this;
        }

        /** Adds a source file name and its content. */
        public Builder source(String name, String content) {
            // Reusing a name replaces the earlier content; the last call wins.
            sources.put(name, content);
            return this;
        }

        /** Bulk-set filename->content pairs. */
        public Builder sources(Map<String, String> sourceMap) {
            // Entries are merged into those already added, and duplicate names overwrite earlier
            // ones.
            sourceMap.forEach(sources::put);
            return this;
        }

        /**
         * Default base URI for resolving relative references when the root document has no
         * local URL.
         *
         * @param baseUri URI (e.g. {@code "file:///path/to/input.json"}); ignored when {@code null}
         */
        public Builder baseUri(String baseUri) {
            if (baseUri != null) {
                root.put("baseUri", baseUri);
            }
            return this;
        }

        /** Finalizes the input. */
        public BundleInput build() {
            // The "sources" key is set on each call, so build can run more than once.
            root.set("sources", sources);
            // The JSON is captured as a string here, so later builder changes do not alter a
            // BundleInput already built.
            return new BundleInput(root.toString());
        }
    }
}
