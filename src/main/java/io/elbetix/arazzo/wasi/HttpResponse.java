package io.elbetix.arazzo.wasi;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.Map;

/**
 * HTTP response.
 *
 * @param statusCode HTTP status code (200, 404, etc.)
 * @param headers    Response headers
 * @param body       Response body as string
 */
public record HttpResponse(int statusCode, Map<String, String> headers, String body) {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    /**
     * Serialize to JSON string.
     */
    String toJson() {
        ObjectNode root = MAPPER.createObjectNode();
        root.put("status_code", statusCode);
        ObjectNode headersNode = MAPPER.createObjectNode();
        if (headers != null) {
            // Each header value is wrapped in a one-element array: "a" becomes ["a"].
            headers.forEach((k, v) -> headersNode.set(k, MAPPER.createArrayNode().add(v)));
        }
        root.set("headers", headersNode);
        // A null body is written as an empty string, never as JSON null.
        root.put("body", body != null ? body : "");
        return root.toString();
    }
}
