package io.elbetix.arazzo.wasi;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The result of executing one workflow step.
 *
 * <p>{@code responseBody} and {@code outputs} hold arbitrary JSON, so they are
 * exposed as Jackson {@link JsonNode}.
 *
 * @param stepId step identifier
 * @param success whether the step completed successfully
 * @param statusCode HTTP status code of the step's response (null if none)
 * @param requestUrl resolved request URL (null if no request was made)
 * @param requestMethod request HTTP method (null if none)
 * @param responseBody response body as JSON (null if no body)
 * @param responseHeaders response headers (null if none)
 * @param outputs extracted output values (null if none)
 * @param errorMessage error message (null when the step succeeded)
 * @param durationMs step duration in milliseconds, read from {@code duration_ms}
 *                   or, when that key is absent, from {@code duration}
 */
public record StepResult(
        String stepId,
        boolean success,
        Integer statusCode,
        String requestUrl,
        String requestMethod,
        JsonNode responseBody,
        Map<String, String> responseHeaders,
        JsonNode outputs,
        String errorMessage,
        long durationMs) {

    /** Parse a StepResult from a Jackson JsonNode. */
    static StepResult fromJson(JsonNode node) {
        // Only JSON objects are accepted; anything else throws.
        if (node == null || !node.isObject()) {
            throw new IllegalArgumentException("StepResult node must be a non-null JSON object");
        }
        Map<String, String> headers = null;
        JsonNode headersNode = node.path("responseHeaders");
        // A non-object responseHeaders field gives null rather than an empty map. Values are
        // coerced with asText, and the HashMap does not keep header order.
        if (headersNode.isObject()) {
            Map<String, String> mutableHeaders = new HashMap<>();
            headersNode.fields().forEachRemaining(entry -> mutableHeaders.put(entry.getKey(), entry.getValue().asText()));
            headers = Collections.unmodifiableMap(mutableHeaders);
        }
        // A missing stepId gives "" and a missing success gives false. A non-numeric statusCode
        // becomes 0 through asInt.
        return new StepResult(
                node.path("stepId").asText(""),
                node.path("success").asBoolean(false),
                node.has("statusCode") && !node.get("statusCode").isNull()
                        ? node.get("statusCode").asInt()
                        : null,
                node.has("requestUrl") && !node.get("requestUrl").isNull()
                        ? node.get("requestUrl").asText()
                        : null,
                node.has("requestMethod") && !node.get("requestMethod").isNull()
                        ? node.get("requestMethod").asText()
                        : null,
                node.has("responseBody") && !node.get("responseBody").isNull() ? node.get("responseBody") : null,
                headers,
                node.has("outputs") && !node.get("outputs").isNull() ? node.get("outputs") : null,
                node.has("errorMessage") && !node.get("errorMessage").isNull()
                        ? node.get("errorMessage").asText()
                        : null,
                node.has("duration_ms")
                        ? node.path("duration_ms").asLong(0L)
                        : node.path("duration").asLong(0L));
    }
}
