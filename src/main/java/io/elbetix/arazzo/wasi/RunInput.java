package io.elbetix.arazzo.wasi;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.Map;

/**
 * Workflow run input document.
 *
 * <p>Call {@link #builder()} to construct.
 *
 * <pre>{@code
 * RunInput input = RunInput.builder()
 *     .document(arazzoDoc)              // or .document(jsonString)
 *     .workflowId("my-workflow")
 *     .input("name", "string_value")    // or .input("name", jsonNode)
 *     .build();
 * }</pre>
 */
public final class RunInput {

    private final String json;

    private RunInput(String json) {
        this.json = json;
    }

    public String toJson() {
        return json;
    }

    private static final ObjectMapper MAPPER = new ObjectMapper();

    /**
     * Returns a new builder for constructing a {@link RunInput}.
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Fluent builder for {@link RunInput}.
     */
    public static final class Builder {

        /**
         * The builder owns these nodes and attaches them to root in build(), so later builder
         * calls can still change them before the next build.
         */
        private final ObjectNode root = MAPPER.createObjectNode();
        private final ObjectNode inputs = MAPPER.createObjectNode();
        private final ObjectNode sources = MAPPER.createObjectNode();
        private final ObjectNode securityHeaders = MAPPER.createObjectNode();

        private final ObjectNode serverUrlOverrides = MAPPER.createObjectNode();

        private Builder() {}

        /**
         * Set the Arazzo document. Accepts a JSON string or a pre-parsed JsonNode.
         */
        public Builder document(JsonNode doc) {
            // Jackson stores a null argument as JSON null; a later document call replaces an
            // earlier one.
            root.set("document", doc);
            return this;
        }

        public Builder document(String docJson) {
            try {
                // Parsing errors, including a null string, become IllegalArgumentException.
                root.set("document", MAPPER.readTree(docJson));
            } catch (Exception e) {
                throw new IllegalArgumentException("Invalid document JSON", e);
            }
            return this;
        }

        /**
         * Set the target workflow ID.
         */
        public Builder workflowId(String id) {
            // A null id is written as JSON null.
            root.put("workflow_id", id);
            return this;
        }

        /**
         * Add a single workflow input value.
         */
        public Builder input(String key, JsonNode value) {
            // A repeated key overwrites the earlier value; the last call wins.
            this.inputs.set(key, value);
            return this;
        }

        /**
         * Add a single string workflow input.
         */
        public Builder input(String key, String value) {
            this.inputs.put(key, value);
            return this;
        }

        /**
         * Add all workflow inputs from a map.
         */
        public Builder inputs(Map<String, JsonNode> inputMap) {
            inputMap.forEach(inputs::set);
            return this;
        }

        /**
         * Register a source description's content under a name.
         */
        public Builder source(String name, String content) {
            // Content is stored as a JSON string, not parsed.
            sources.put(name, content);
            return this;
        }

        /**
         * Register multiple source descriptions from a name → content map.
         */
        public Builder sources(Map<String, String> sourceMap) {
            sourceMap.forEach(this::source);
            return this;
        }

        /**
         * Add a security header.
         */
        public Builder securityHeader(String name, String value) {
            securityHeaders.put(name, value);
            return this;
        }

        /**
         * Override the server URL for a source. Keyed by source name.
         */
        public Builder serverUrlOverride(String sourceName, String serverUrl) {
            serverUrlOverrides.put(sourceName, serverUrl);
            return this;
        }

        /**
         * Set the base URI used to resolve relative sourceDescription.url values.
         * Ignored when {@code null}.
         */
        public Builder baseUri(String baseUri) {
            if (baseUri != null) {
                // The key is "baseUri", unlike the snake_case keys used elsewhere; a null call
                // leaves any earlier value in place.
                root.put("baseUri", baseUri);
            }
            return this;
        }

        /**
         * Build the {@link RunInput}.
         */
        public RunInput build() {
            // inputs and sources are always written, even when empty.
            root.set("inputs", inputs);
            root.set("sources", sources);
            // Security headers and server URL overrides are nested under `options`,
            // which is omitted when both are empty.
            if (!securityHeaders.isEmpty() || !serverUrlOverrides.isEmpty()) {
                ObjectNode options = MAPPER.createObjectNode();
                if (!securityHeaders.isEmpty()) {
                    options.set("security_headers", securityHeaders);
                }
                if (!serverUrlOverrides.isEmpty()) {
                    options.set("server_url_overrides", serverUrlOverrides);
                }
                root.set("options", options);
            }
            // Serialized here, so the RunInput holds a string snapshot unaffected by later builder
            // calls.
            return new RunInput(root.toString());
        }
    }
}
