package io.elbetix.arazzo.wasi;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.NullNode;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One side (send or receive) of an async-messaging {@code $sourceDescription}
 * step, exchanged as JSON.
 *
 * @param channel       the channel address
 * @param correlationId correlation value; {@code null} when absent
 * @param payload       message body ({@code null} = no payload)
 * @param headers       message headers
 * @param timeoutMs     receive timeout in ms ({@code null} = the executor's default)
 */
public record MessageRequest(
        String channel,
        String correlationId,
        JsonNode payload,
        Map<String, String> headers,
        Long timeoutMs) {

    /**
     * Parses a MessageRequest from its JSON representation.
     * Absent / null fields take defaults; {@code payload} is
     * preserved as-is (any JSON shape).
     */
    public static MessageRequest fromJson(JsonNode node) {
        // A null or missing node yields an empty channel and empty headers rather than throwing.
        if (node == null || node.isMissingNode()) {
            return new MessageRequest("", null, null, Map.of(), null);
        }
        String channel = node.path("channel").asText("");
        String correlationId =
                node.has("correlation_id") && !node.path("correlation_id").isNull()
                        ? node.path("correlation_id").asText()
                        : null;
        JsonNode payload =
                node.has("payload") && !node.path("payload").isNull()
                        ? node.path("payload")
                        : null;
        // asLong turns a non-numeric timeout_ms into 0, not null.
        Long timeoutMs =
                node.has("timeout_ms") && !node.path("timeout_ms").isNull()
                        ? node.path("timeout_ms").asLong()
                        : null;
        Map<String, String> headers = new LinkedHashMap<>();
        JsonNode headersNode = node.path("headers");
        if (headersNode.isObject()) {
            // Header values are coerced with asText; object or array values become "". A
            // non-object headers field is ignored.
            headersNode.fields()
                    .forEachRemaining(entry -> headers.put(entry.getKey(), entry.getValue().asText()));
        }
        return new MessageRequest(channel, correlationId, payload, headers, timeoutMs);
    }

    /** Payload projected to a node, {@link NullNode} when absent. */
    public JsonNode payloadOrNull() {
        // Lets callers always get a node, never a Java null.
        return payload != null ? payload : NullNode.getInstance();
    }
}
