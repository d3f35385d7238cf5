package io.elbetix.arazzo.wasi;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Map;

/**
 * HTTP request the driver asks the host's {@link HttpExecutor} to perform.
 *
 * @param method         HTTP method (GET, POST, etc.)
 * @param url            absolute request URL
 * @param headers        request headers
 * @param body           request body, or {@code null} when there is none
 * @param timeoutSeconds request timeout in seconds, or {@code null} when the driver set none
 */
public record HttpRequest(
        String method,
        String url,
        Map<String, String> headers,
        String body,
        Integer timeoutSeconds
) {

    /**
     * Parses the driver's {@code request} object. Missing fields fall back to method="GET",
     * url="", headers={}, body=null, timeoutSeconds=null. Array-valued headers are joined with
     * {@code ", "}.
     */
    public static HttpRequest fromJson(JsonNode node) {
        if (node == null || node.isMissingNode()) {
            return new HttpRequest("GET", "", Map.of(), null, null);
        }
        String body = (node.has("body") && !node.path("body").isNull())
                ? node.path("body").asText()
                : null;
        Integer timeoutSeconds = (node.has("timeout_seconds") && !node.path("timeout_seconds").isNull())
                ? node.path("timeout_seconds").asInt()
                : null;
        return new HttpRequest(node.path("method").asText("GET"), node.path("url").asText(""),
                StreamRequest.headersFromJson(node.path("headers")), body, timeoutSeconds);
    }
}
