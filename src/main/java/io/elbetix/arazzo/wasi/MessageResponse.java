package io.elbetix.arazzo.wasi;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.NullNode;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The result of one side (send or receive) of an async-messaging step.
 *
 * @param payload received message body ({@code null} when absent)
 * @param headers received message headers
 */
public record MessageResponse(JsonNode payload, Map<String, String> headers) {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    /**
     * Canonical "no message" response — serializes as
     * {@code {"payload":null,"headers":{}}}.
     */
    public static MessageResponse empty() {
        // The payload is NullNode rather than null; both serialize to JSON null.
        return new MessageResponse(NullNode.getInstance(), Map.of());
    }

    /** Serializes to JSON; a null payload or headers are written as null / {}. */
    public String toJson() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("payload", payload != null ? payload : NullNode.getInstance());
        // A missing headers map is written as {} so the shape of the output never varies.
        map.put("headers", headers != null ? headers : Map.of());
        try {
            return MAPPER.writeValueAsString(map);
        } catch (JsonProcessingException e) {
            // Wrapped unchecked so toJson needs no throws clause.
            throw new RuntimeException("Failed to serialize MessageResponse", e);
        }
    }
}
