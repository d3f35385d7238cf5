package io.elbetix.arazzo.wasi;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Parsed representation of a {@code __stream_request} JSON.
 *
 * <p>Typed field accessors over raw {@link JsonNode} let the compiler enforce
 * field presence and types rather than relying on string-keyed path queries.
 */
public record StreamRequest(
        String url,
        String method,
        Map<String, String> headers,
        String body,
        Integer timeoutSeconds,
        JsonNode collectUntil,
        Integer maxReconnects
) {

    /**
     * Parses a {@code StreamRequest} from a {@link JsonNode}.
     * Missing or null fields fall back to safe defaults: url="", method="POST",
     * headers={}, body=null, timeoutSeconds=null, collectUntil=null, maxReconnects=null.
     * Array-valued headers are joined with {@code ", "}.
     */
    public static StreamRequest fromJson(JsonNode node) {
        if (node == null || node.isMissingNode()) {
            // A null or missing node gets the same defaults an empty object would, but with an
            // immutable empty header map instead of a LinkedHashMap.
            return new StreamRequest("", "POST", Map.of(), null, null, null, null);
        }

        String url = node.path("url").asText("");
        String method = node.path("method").asText("POST");
        // The has() plus isNull() check keeps an explicit JSON null as Java null, because asText()
        // on a null node would return the text "null".
        String body = (node.has("body") && !node.path("body").isNull())
                ? node.path("body").asText()
                : null;
        // A present but non-numeric value is coerced by asInt() and becomes 0, not null.
        Integer timeoutSeconds = (node.has("timeout_seconds") && !node.path("timeout_seconds").isNull())
                ? node.path("timeout_seconds").asInt()
                : null;
        JsonNode collectUntil = (node.has("collect_until") && !node.path("collect_until").isNull())
                ? node.path("collect_until")
                : null;
        Integer maxReconnects = (node.has("max_reconnects") && !node.path("max_reconnects").isNull())
                ? node.path("max_reconnects").asInt()
                : null;

        Map<String, String> headers = headersFromJson(node.path("headers"));

        return new StreamRequest(url, method, headers, body, timeoutSeconds, collectUntil, maxReconnects);
    }

    /**
     * Reads a driver {@code headers} object into a map. Array-valued headers are joined with
     * {@code ", "}; anything but an object gives an empty map.
     */
    static Map<String, String> headersFromJson(JsonNode headersNode) {
        // Insertion order follows the JSON object, so headers keep the order they arrived in.
        Map<String, String> headers = new LinkedHashMap<>();
        if (headersNode.isObject()) {
            headersNode.fields().forEachRemaining(entry -> {
                if (entry.getValue().isArray()) {
                    StringBuilder sb = new StringBuilder();
                    entry.getValue().forEach(v -> {
                        // The separator goes only between elements, so ["a","b"] becomes "a, b"
                        // and an empty array becomes "".
                        if (sb.length() > 0) sb.append(", ");
                        sb.append(v.asText());
                    });
                    headers.put(entry.getKey(), sb.toString());
                } else {
                    // Scalar values are stored as text, so a number 5 becomes "5".
                    headers.put(entry.getKey(), entry.getValue().asText());
                }
            });
        }
        return headers;
    }
}
